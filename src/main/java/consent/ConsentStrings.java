/*
 * Fixed English texts for the personalized-ads consent dialog; the fields are static but not
 * final, so code can reassign them at runtime.
 */
package consent;

public class ConsentStrings {
    public static String title = "Personalized ads";
    public static String message = "We show ads to keep this app free. May our ad partners use data from this device to show ads that suit you?";
    public static String positive = "Accept";
    public static String negative = "Decline";
}
