/*
 * Two literal int constants, which Java inlines at every place that uses them.
 */
package app.resource.ids;

public abstract class LayoutIds {
	public static final int firstLayout = 2131165273;
	public static final int secondLayout = 2131165274;
}
