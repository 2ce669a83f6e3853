package org.talend.transform.io.idocs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the reader's and writer's messages, from messages.properties beside this class.
 */
public class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getPackageName() + ".messages");

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
