/*
 * Empty class implementing StethoHelper; it declares no fields or methods.
 */
package flipboard.toolbox.helpers;

public class FakeStethoHelper implements StethoHelper {
}
