/*
 * Holds one option string, wrapped in a one-element array, together with its value.
 */
package unnamed;

final class OptionValue {
	private String[] values;
	private String value;

	OptionValue(String option,
				String value) {
		this.values = new String[] {
				option
		};
		this.value = value;
	}

	public final String[] getValues() {
		return this.values;
	}

	public final String getValue() {
		return this.value;
	}
}
