/*
 * Translation set for a language tag, reusing the parent's loading unchanged.
 */
package app.linkage;

public class DefaultTranslations extends LocaleTranslations {
	public DefaultTranslations(String tag) {
		super(tag);
	}
}
