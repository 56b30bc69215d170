/*
 * Declares a DetailActivity subclass that adds no members and inherits all of its behavior.
 */
package flipboard.activities;

public class DetailActivityStayOnRotation extends DetailActivity {
}
