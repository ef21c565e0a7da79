/*
 * Three int constants initialized with literals, so Java inlines them into the code that uses
 * them.
 */
package app.resource.ids;

/**
 * Attribute resource ids.
 */
public abstract class AttrIds {
	public static final int firstAttr = 2130968628;
	public static final int secondAttr = 2130968885;
	public static final int thirdAttr = 2130969014;
}
