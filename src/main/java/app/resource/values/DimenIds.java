/*
 * Three literal int constants, which Java inlines wherever they are used.
 */
package app.resource.values;

public abstract class DimenIds {
	public static final int firstDimen = 2131165277;
	public static final int secondDimen = 2131165278;
	public static final int thirdDimen = 2131165279;
}
