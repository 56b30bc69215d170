/*
 * Empty marker interface declaring no methods, implemented by FakeStethoHelper.
 */
package flipboard.toolbox.helpers;

public interface StethoHelper {
}
