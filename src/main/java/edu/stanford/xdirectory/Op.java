package edu.stanford.xdirectory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One modification: code (add, delete or replace), attribute name, and values deduplicated
 * ignoring case.
 */
class Op {
	public static final String ADD = "add";
	public static final String DELETE = "delete";
	public static final String REPLACE = "replace";
	private String _code;
	private String _attrName;
	private String[] _attrValues;
	private Map _valueMap = new HashMap();

	Op(String aCode, String anAttrName, Object someAttrValues) {
		_code = aCode;
		_attrName = anAttrName;

		if (someAttrValues != null) {
			// Collection elements must be Strings, or toArray throws ArrayStoreException.
			if (someAttrValues instanceof Collection) {
				this.addValues((String[]) ((Collection) someAttrValues)
						.toArray(new String[0]));
			} else if (someAttrValues instanceof String[]) {
				this.addValues((String[]) someAttrValues);
			} else if (someAttrValues instanceof Object[]) {
				// Other arrays are converted element by element with toString; a null element
				// throws NullPointerException.
				for (int i = 0; i < ((Object[]) someAttrValues).length; i++) {
					this.addValue(((Object[]) someAttrValues)[i].toString());
				}
			} else {
				this.addValue(someAttrValues.toString());
			}
		}
	}

	public String getCode() {
		return _code;
	}

	void setCode(String code) {
		_code = code;
	}

	public String getAttrName() {
		return _attrName;
	}

	public String[] getAttrValues() {
		// Null until the first value is added.
		return _attrValues;
	}

	public Map getAttrValueMap(){
		return _valueMap;
	}

	public void addValues(String[] someValues) {
		for (int i = 0; i < someValues.length; i++) {
			this.addValue(someValues[i]);
		}
	}

	private void addValue(String aValue) {
		// Check to see if we have the exact same value first.
		if (_valueMap.containsValue(aValue)) {
			return;
		}

		// Normalize for lookup only.
		String lowerCaseValue = aValue.toLowerCase();
		// We will put the incoming value into the map if:
		// 1. It does not exist
		// 2. The existing value is not mixed case and the incoming value
		// is mixed case
		// 3. The existing value is all uppercase and the incoming value is all
		// lowercase
		if (_valueMap.containsKey(lowerCaseValue)) {
			// Same value in another case: existing "smith" is replaced by "Smith" (mixed),
			// existing "SMITH" by "smith"; an existing mixed value such as "Smith" is always kept.
			String existingValue = (String) _valueMap.get(lowerCaseValue);
			int existingCase = checkCase(existingValue);
			int incomingCase = checkCase(aValue);

			if (existingCase == 0) {
				return;
			}

			if (incomingCase == 0
					|| (existingCase == 1 && incomingCase == -1)) {
				_valueMap.put(lowerCaseValue, aValue);
			}
		} else {
			_valueMap.put(lowerCaseValue, aValue);
		}

		// Rebuilt after every accepted value; order follows the HashMap, not insertion.
		_attrValues = (String[]) _valueMap.values().toArray(new String[0]);
	}

	/**
	 * Returns -1 for all lowercase, 1 when no lowercase follows a non-lowercase first char, 0
	 * otherwise, e.g. "1abc" gives 0 and "123" gives 1.
	 */
	private int checkCase(String input) {
		char[] chars = input.toCharArray();
		if (Character.isLowerCase(chars[0])) {
			for (int i = 1; i < chars.length; i++) {
				if (Character.isUpperCase(chars[i])) {
					return 0;
				}
			}
			return -1;
		} else {
			for (int i = 1; i < chars.length; i++) {
				if (Character.isLowerCase(chars[i])) {
					return 0;
				}
			}
			return 1;
		}
	}

	/**
	 * Get string representation of operation.
	 * 
	 * @return Operation's string representation.
	 */
	public String toString() {
		// Format is code\name\ then quoted values, e.g. add\cn\"a", "b".
		StringBuffer buf = new StringBuffer("\n\t" + _code + "\\" + _attrName
				+ "\\");
		if (_attrValues != null) {
			for (int i = 0; i < _attrValues.length; i++) {
				buf.append((i > 0 ? ", " : "") + "\"" + _attrValues[i] + "\"");
			}
		}
		return buf.toString();
	}
}
