package oracle.dbtools.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for internationalization.
 * 
 * This helper class provides nls messages given the "key" of the message. The appropriate message text is read from the resource bundle.
 * 
 */
public class Messages {
    private static final String BUNDLE_NAME = "oracle.dbtools.util.messages"; //$NON-NLS-1$
    /**
     * Loaded once when the class initialises; if the bundle is missing, class loading fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A key absent from the bundle comes back wrapped in exclamation marks, so a missing
     * translation shows up in the text instead of throwing.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
