package com.fentanix.deployment.common;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyBooleanList;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyDateTimeList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyFloat64List;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyIdList;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.property.PropertyInteger32List;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Stateless holder of static methods. Some decide whether a property value differs between two
 * snapshots; the others render a property value as text. Each public method dispatches on the
 * concrete Property subtype.
 */
@SuppressWarnings("nls")
public class PropertyHelper {
	/**
	 * Placeholder text returned for an absent property or value, and shown in place of a null list
	 * item.
	 */
	public static String NULL = "<null>";

	/**
	 * Compare an original String value against a finished String value. If they
	 * are different return true else false.
	 * 
	 * @param original
	 *            String value before changing it.
	 * @param finished
	 *            String value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyStringValueChange(PropertyString original, PropertyString finished) {
		boolean isPropertyChanged = false;

		String originalValue = original.getStringValue();
		String finishedValue = finished.getStringValue();

		if ((originalValue != null) && (finishedValue != null)) {
			isPropertyChanged = (originalValue.equals(finishedValue)) ? false : true;
		} else {
			// Null rule shared by every scalar comparison: both null is unchanged, and exactly one
			// null is a change, e.g. null against "abc" is reported as changed.
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original Integer value against a finished Integer value. If
	 * they are different return true else false.
	 * 
	 * @param original
	 *            Integer value before changing it.
	 * @param finished
	 *            Integer value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyInteger32ValueChange(PropertyInteger32 original, PropertyInteger32 finished) {
		boolean isPropertyChanged = false;
		Integer originalValue = original.getInteger32Value();
		Integer finishedValue = finished.getInteger32Value();

		if ((originalValue != null) && (finishedValue != null)) {

			// Compares the unboxed ints. Using == on two Integer objects would compare identity
			// and could report equal values outside the small cached range as changed.
			isPropertyChanged = (originalValue.intValue() == finishedValue.intValue()) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original Date value against a finished Date value. If they are
	 * different return true else false.
	 * 
	 * @param original
	 *            Date value before changing it.
	 * @param finished
	 *            Date value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyDateTimeValueChange(PropertyDateTime original, PropertyDateTime finished) {
		boolean isPropertyChanged = false;
		Date originalValue = original.getDateTimeValue();
		Date finishedValue = finished.getDateTimeValue();

		if ((originalValue != null) && (finishedValue != null)) {

			// Date.compareTo compares the millisecond instants, so two distinct Date objects for
			// the same instant are unchanged.
			isPropertyChanged = (originalValue.compareTo(finishedValue) == 0) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original binary value against a finished binary value. If they
	 * are different return true else false.
	 * 
	 * @param original
	 *            binary value before changing it.
	 * @param finished
	 *            binary value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyBinaryValueChange(PropertyBinary original, PropertyBinary finished) {
		boolean isPropertyChanged = false;
		byte[] originalValue = original.getBinaryValue();
		byte[] finishedValue = finished.getBinaryValue();

		if ((originalValue != null) && (finishedValue != null)) {

			// Arrays.equals compares length and content, not array identity, so equal bytes held
			// in separate arrays are unchanged.
			isPropertyChanged = (Arrays.equals(originalValue, finishedValue)) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original Boolean value against a finished Boolean value. If
	 * they are different return true else false.
	 * 
	 * @param original
	 *            Boolean value before changing it.
	 * @param finished
	 *            Boolean value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyBooleanValueChange(PropertyBoolean original, PropertyBoolean finished) {
		boolean isPropertyChanged = false;
		Boolean originalValue = original.getBooleanValue();

		Boolean finishedValue = finished.getBooleanValue();

		if ((originalValue != null) && (finishedValue != null)) {
			// Compares the unboxed values rather than the Boolean objects, so two distinct Boolean
			// instances holding the same value are unchanged.
			isPropertyChanged = (originalValue.booleanValue() == finishedValue.booleanValue()) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original ID value against a finished ID value. If they are
	 * different return true else false.
	 * 
	 * @param original
	 *            ID value before changing it.
	 * @param finished
	 *            ID value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyIdValueChange(PropertyId original, PropertyId finished) {
		boolean isPropertyChanged = false;
		Id originalValue = original.getIdValue();
		Id finishedValue = finished.getIdValue();

		if ((originalValue != null) && (finishedValue != null)) {

			// Ids are compared by their string form rather than by object identity.
			isPropertyChanged = ((originalValue.toString()).equals((finishedValue.toString()))) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original Float value against a finished Float value. If they
	 * are different return true else false.
	 * 
	 * @param original
	 *            Float value before changing it.
	 * @param finished
	 *            Float value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyFloat64ValueChange(PropertyFloat64 original, PropertyFloat64 finished) {
		boolean isPropertyChanged = false;
		Double originalValue = original.getFloat64Value();
		Double finishedValue = finished.getFloat64Value();

		if ((originalValue != null) && (finishedValue != null)) {

			isPropertyChanged = (originalValue.doubleValue() == finishedValue.doubleValue()) ? false : true;
		} else {
			isPropertyChanged = (originalValue == null && finishedValue == null) ? false : true;
		}

		return isPropertyChanged;
	}

	/**
	 * Compare an original String list value against a finished String list
	 * value. If they are different return true else false.
	 * 
	 * @param original
	 *            String list value before changing it.
	 * @param finished
	 *            String list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyStringListValueChange(PropertyStringList original, PropertyStringList finished) {
		boolean isPropertyChanged = false;
		StringList listOriginal = original.getStringListValue();
		StringList listFinished = finished.getStringListValue();

		// A size mismatch counts as a change without looking at elements. Equal sizes also
		// guarantee that itFinished has an element for every itOriginal.next() in the loop below.
		if (listOriginal.size() == listFinished.size()) {

			Iterator<String> itOriginal = listOriginal.iterator();
			Iterator<String> itFinished = listFinished.iterator();

			// Elements are compared pairwise by position, so the same items in another order count
			// as changed, e.g. [a, b] against [b, a]. The loop stops at the first differing pair,
			// and two empty lists are unchanged.
			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				String strOriginal = itOriginal.next();
				String strFinished = itFinished.next();

				if ((strOriginal != null)) {
					isPropertyChanged = (strOriginal.equals(strFinished)) ? false : true;
				} else {
					// A null original element matches only a null finished element.
					isPropertyChanged = (strFinished == null) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original Integer list value against a finished Integer list
	 * value. If they are different return true else false.
	 * 
	 * @param original
	 *            Integer list value before changing it.
	 * @param finished
	 *            Integer list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyInteger32ListValueChange(PropertyInteger32List original, PropertyInteger32List finished) {
		boolean isPropertyChanged = false;
		Integer32List listOriginal = original.getInteger32ListValue();
		Integer32List listFinished = finished.getInteger32ListValue();

		// Same positional rule as the string list: different sizes are a change, and equal sizes
		// keep both iterators in step.
		if (listOriginal.size() == listFinished.size()) {

			Iterator<Integer> itOriginal = listOriginal.iterator();
			Iterator<Integer> itFinished = listFinished.iterator();

			// Stops at the first differing pair; two empty lists are unchanged.
			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				Integer intOriginal = itOriginal.next();
				Integer intFinished = itFinished.next();

				if ((intOriginal != null) && (intFinished != null)) {
					// Unboxed comparison, for the same reason as the scalar Integer check.
					isPropertyChanged = (intOriginal.intValue() == intFinished.intValue()) ? false : true;
				} else {
					isPropertyChanged = ((intOriginal == null) && (intFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original ID list value against a finished ID list value. If
	 * they are different return true else false.
	 * 
	 * @param original
	 *            ID list value before changing it.
	 * @param finished
	 *            ID list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyIdListValueChange(PropertyIdList original, PropertyIdList finished) {
		boolean isPropertyChanged = false;
		IdList listOriginal = original.getIdListValue();
		IdList listFinished = finished.getIdListValue();

		if (listOriginal.size() == listFinished.size()) {

			Iterator<Id> itOriginal = listOriginal.iterator();
			Iterator<Id> itFinished = listFinished.iterator();

			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				Id idOriginal = itOriginal.next();
				Id idFinished = itFinished.next();

				if ((idOriginal != null) && (idFinished != null)) {
					// Same string-form comparison as the scalar Id check.
					isPropertyChanged = ((idOriginal.toString()).equals(idFinished.toString())) ? false : true;
				} else {
					isPropertyChanged = ((idOriginal == null) && (idFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original Float list value against a finished Float list value.
	 * If they are different return true else false.
	 * 
	 * @param original
	 *            Float list value before changing it.
	 * @param finished
	 *            Float list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyFloat64ListValueChange(PropertyFloat64List original, PropertyFloat64List finished) {
		boolean isPropertyChanged = false;
		Float64List listOriginal = original.getFloat64ListValue();
		Float64List listFinished = finished.getFloat64ListValue();
		if (listOriginal.size() == listFinished.size()) {

			Iterator<Double> itOriginal = listOriginal.iterator();
			Iterator<Double> itFinished = listFinished.iterator();

			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				Double dblOriginal = itOriginal.next();
				Double dblFinished = itFinished.next();

				if ((dblOriginal != null) && (dblFinished != null)) {

					double epsilon = 0.000000001d; // Tolerance for the floating-point comparison.

					isPropertyChanged = (Math.abs(dblOriginal.doubleValue() - dblFinished.doubleValue()) > epsilon) ? true : false;
				} else {
					isPropertyChanged = ((dblOriginal == null) && (dblFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original Date list value against a finished Date list value. If
	 * they are different return true else false.
	 * 
	 * @param original
	 *            Date list value before changing it.
	 * @param finished
	 *            Date list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyDateTimeListValueChange(PropertyDateTimeList original, PropertyDateTimeList finished) {
		boolean isPropertyChanged = false;
		DateTimeList listOriginal = original.getDateTimeListValue();
		DateTimeList listFinished = finished.getDateTimeListValue();

		if (listOriginal.size() == listFinished.size()) {

			Iterator<Date> itOriginal = listOriginal.iterator();
			Iterator<Date> itFinished = listFinished.iterator();

			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				Date dateOriginal = itOriginal.next();
				Date dateFinished = itFinished.next();

				if ((dateOriginal != null) && (dateFinished != null)) {
					// Same instant comparison as the scalar DateTime check; the list is changed at
					// the first pair whose instants differ.
					isPropertyChanged = (dateOriginal.compareTo(dateFinished) == 0) ? false : true;
				} else {
					isPropertyChanged = ((dateOriginal == null) && (dateFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original Boolean list value against a finished Boolean list
	 * value. If they are different return true else false.
	 * 
	 * @param original
	 *            Boolean list value before changing it.
	 * @param finished
	 *            Boolean list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyBooleanListValueChange(PropertyBooleanList original, PropertyBooleanList finished) {
		boolean isPropertyChanged = false;

		BooleanList listOriginal = original.getBooleanListValue();
		BooleanList listFinished = finished.getBooleanListValue();

		if (listOriginal.size() == listFinished.size()) {

			Iterator<Boolean> itOriginal = listOriginal.iterator();
			Iterator<Boolean> itFinished = listFinished.iterator();

			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				Boolean bOriginal = itOriginal.next();
				Boolean bFinished = itFinished.next();

				if ((bOriginal != null) && (bFinished != null)) {
					// Boolean.compareTo returns 0 only when both hold the same value.
					isPropertyChanged = (bOriginal.compareTo(bFinished) == 0) ? false : true;
				} else {
					isPropertyChanged = ((bOriginal == null) && (bFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}

	/**
	 * Compare an original binary list value against a finished binary list
	 * value. If they are different return true else false.
	 * 
	 * @param original
	 *            binary list value before changing it.
	 * @param finished
	 *            binary list value after changing it.
	 * @return true if the values differ, false otherwise.
	 */
	private static boolean didPropertyBinaryListValueChange(PropertyBinaryList original, PropertyBinaryList finished) {
		boolean isPropertyChanged = false;
		BinaryList listOriginal = original.getBinaryListValue();
		BinaryList listFinished = finished.getBinaryListValue();

		if (listOriginal.size() == listFinished.size()) {

			Iterator<byte[]> itOriginal = listOriginal.iterator();
			Iterator<byte[]> itFinished = listFinished.iterator();

			while ((!isPropertyChanged) && itOriginal.hasNext()) {
				byte[] arrayOriginal = itOriginal.next();
				byte[] arrayFinished = itFinished.next();

				if ((arrayOriginal != null) && (arrayFinished != null)) {
					// Content comparison per element, as for the scalar binary check.
					isPropertyChanged = Arrays.equals(arrayOriginal, arrayFinished) ? false : true;
				} else {
					isPropertyChanged = ((arrayOriginal == null) && (arrayFinished == null)) ? false : true;
				}
			}
		} else {
			isPropertyChanged = true;
		}
		return isPropertyChanged;
	}
	/**
	 * Compare the value between original Property and finished Property. If
	 * these Property values are different, return true else false.
	 * 
	 * @param original
	 *            Property value before changing it.
	 * @param finished
	 *            Property value after changing it.
	 * @return true if original value and finished value are different, false
	 *         otherwise.
	 */
	public static boolean didPropertyValueChange(Property original, Property finished) {

		boolean isPropertyChanged = false;

		// Dispatch is on the runtime type of original only. finished is cast to that same type, so
		// both must be the same kind of property or the cast throws ClassCastException. A type
		// matched by no branch, such as PropertyEngineObject or PropertyDependentObjectList, falls
		// through and is reported as unchanged.
		if (original instanceof PropertyBinary) {
			isPropertyChanged = didPropertyBinaryValueChange((PropertyBinary) original, (PropertyBinary) finished);
		} else if (original instanceof PropertyBinaryList) {
			isPropertyChanged = didPropertyBinaryListValueChange((PropertyBinaryList) original, (PropertyBinaryList) finished);
		} else if (original instanceof PropertyBoolean) {
			isPropertyChanged = didPropertyBooleanValueChange((PropertyBoolean) original, (PropertyBoolean) finished);
		} else if (original instanceof PropertyBooleanList) {
			isPropertyChanged = didPropertyBooleanListValueChange((PropertyBooleanList) original, (PropertyBooleanList) finished);
		} else if (original instanceof PropertyDateTime) {
			isPropertyChanged = didPropertyDateTimeValueChange((PropertyDateTime) original, (PropertyDateTime) finished);
		} else if (original instanceof PropertyDateTimeList) {
			isPropertyChanged = didPropertyDateTimeListValueChange((PropertyDateTimeList) original, (PropertyDateTimeList) finished);
		} else if (original instanceof PropertyFloat64) {
			isPropertyChanged = didPropertyFloat64ValueChange((PropertyFloat64) original, (PropertyFloat64) finished);
		} else if (original instanceof PropertyFloat64List) {
			isPropertyChanged = didPropertyFloat64ListValueChange((PropertyFloat64List) original, (PropertyFloat64List) finished);
		} else if (original instanceof PropertyId) {
			isPropertyChanged = didPropertyIdValueChange((PropertyId) original, (PropertyId) finished);
		} else if (original instanceof PropertyIdList) {
			isPropertyChanged = didPropertyIdListValueChange((PropertyIdList) original, (PropertyIdList) finished);
		} else if (original instanceof PropertyInteger32) {
			isPropertyChanged = didPropertyInteger32ValueChange((PropertyInteger32) original, (PropertyInteger32) finished);
		} else if (original instanceof PropertyInteger32List) {
			isPropertyChanged = didPropertyInteger32ListValueChange((PropertyInteger32List) original, (PropertyInteger32List) finished);
		} else if (original instanceof PropertyString) {
			isPropertyChanged = didPropertyStringValueChange((PropertyString) original, (PropertyString) finished);
		} else if (original instanceof PropertyStringList) {
			isPropertyChanged = didPropertyStringListValueChange((PropertyStringList) original, (PropertyStringList) finished);
		}

		return isPropertyChanged;
	}

	/**
	 * Provide a string representation of a PropertyBinary.
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyBinaryStringValue(PropertyBinary prop) {
		// A null prop or a null value yields the marker as is, without going through
		// XPathUtil.addCleanXMLText.
		String val = NULL;
		if (prop != null) {
			byte[] data = prop.getBinaryValue();
			if (data != null) {

				val = XPathUtil.addCleanXMLText(Arrays.toString(data));
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyBinaryList.
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyBinaryListStringValue(PropertyBinaryList prop, String separator) {
		// Starts as the marker, so a null prop or a list with no items returns NULL unchanged.
		String val = NULL;
		// A null separator falls back to a comma followed by a space.
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			BinaryList bList = prop.getBinaryListValue();
			Iterator<byte[]> itList = bList.iterator();
			while (itList.hasNext()) {
				byte[] data = itList.next();
				// A null element is shown as the marker, which passes through
				// XPathUtil.addCleanXMLText like any other item. The separator is appended without
				// that call.
				String subVal = XPathUtil.addCleanXMLText((data != null) ? Arrays.toString(data) : NULL);

				// The first item replaces the initial marker instead of being appended to it.
				// Later items are prefixed with the separator, e.g. items 1 and 2 with "<br>" give
				// the cleaned "1", then "<br>", then the cleaned "2".
				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyBoolean .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyBooleanStringValue(PropertyBoolean prop) {
		String val = NULL;
		if (prop != null) {
			Boolean data = prop.getBooleanValue();
			if (data != null) {

				val = XPathUtil.addCleanXMLText(data.toString());
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyBooleanList.
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyBooleanListStringValue(PropertyBooleanList prop, String separator) {
		// Same joining rules as the binary list: marker for a null prop or no items, comma and
		// space for a null separator, first item replaces the marker.
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			BooleanList bList = prop.getBooleanListValue();
			Iterator<Boolean> itList = bList.iterator();
			while (itList.hasNext()) {
				Boolean data = itList.next();
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data.toString() : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyDateTime .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyDateTimeStringValue(PropertyDateTime prop) {
		String val = NULL;
		if (prop != null) {
			Date data = prop.getDateTimeValue();
			if (data != null) {
				val = XPathUtil.addCleanXMLText(data.toString());
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyDateTimeList.
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyDateTimeListStringValue(PropertyDateTimeList prop, String separator) {
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			DateTimeList list = prop.getDateTimeListValue();
			Iterator<Date> itList = list.iterator();
			while (itList.hasNext()) {
				Date data = itList.next();
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data.toString() : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyFloat64 .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyFloat64StringValue(PropertyFloat64 prop) {
		String val = NULL;
		if (prop != null) {
			Double data = prop.getFloat64Value();
			if (data != null) {

				val = XPathUtil.addCleanXMLText(data.toString());
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyFloat64List .
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyFloat64ListStringValue(PropertyFloat64List prop, String separator) {
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			Float64List list = prop.getFloat64ListValue();
			Iterator<Double> itList = list.iterator();
			while (itList.hasNext()) {
				Double data = itList.next();
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data.toString() : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyId .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyIdStringValue(PropertyId prop) {
		String val = NULL;
		if (prop != null) {
			Id data = prop.getIdValue();
			if (data != null) {

				val = XPathUtil.addCleanXMLText(data.toString());
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyIdList .
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyIdListStringValue(PropertyIdList prop, String separator) {
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			IdList list = prop.getIdListValue();
			Iterator<Id> itList = list.iterator();
			while (itList.hasNext()) {
				Id data = itList.next();
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data.toString() : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyInteger32 .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyInteger32StringValue(PropertyInteger32 prop) {
		String val = NULL;
		if (prop != null) {
			Integer data = prop.getInteger32Value();
			if (data != null) {

				val = XPathUtil.addCleanXMLText(data.toString());
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyInteger32List.
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyInteger32ListStringValue(PropertyInteger32List prop, String separator) {
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			Integer32List list = prop.getInteger32ListValue();
			Iterator<Integer> itList = list.iterator();
			while (itList.hasNext()) {
				Integer data = itList.next();
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data.toString() : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyString .
	 * 
	 * @param prop
	 * @return a string value that represents that property.
	 */
	private static String getPropertyStringValue(PropertyString prop) {
		String val = NULL;
		if (prop != null) {
			// The cleaning runs before the null check, so the marker is used only when
			// XPathUtil.addCleanXMLText returns null.
			String data = XPathUtil.addCleanXMLText(prop.getStringValue());
			if (data != null) {
				val = data;
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyStringList.
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between list items.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyStringListStringValue(PropertyStringList prop, String separator) {
		String val = NULL;
		if (separator == null) {
			separator = ", ";
		}
		boolean isFirst = true;
		if (prop != null) {
			StringList list = prop.getStringListValue();
			Iterator<String> itList = list.iterator();
			while (itList.hasNext()) {
				String data = itList.next();
				// Unlike the other list renderers, the element itself is passed on rather than its
				// toString() form.
				String subVal = XPathUtil.addCleanXMLText((data != null) ? data : NULL);

				if (isFirst) {
					isFirst = false;
					val = subVal;
				} else {
					val += separator + subVal;
				}
			}
		}
		return val;
	}

	/**
	 * Provide a string representation of a PropertyEngineObject .
	 * 
	 * @param prop
	 * @param separator
	 *            delimiter between the reference parts.
	 * @return a string value that represents that property.
	 */
	private static String getPropertyEngineObjectStringValue(PropertyEngineObject prop, String separator) {
		String val = NULL;
		if (prop != null) {
			ObjectReference ref = prop.getObjectReference();
			// A property with no object reference renders as the marker.
			if (ref != null) {
				// Each part is labelled before joining; the joining itself is done by
				// Util.combineLabelsWithDelimiter with the given separator.
				String classId = "classId=" + ref.getClassIdentity();
				String objectId = "objectId=" + ref.getObjectIdentity();
				String objectStoreId = "objectStore=" + ref.getObjectStoreIdentity();

				val = Util.combineLabelsWithDelimiter(separator, classId, objectId, objectStoreId);
			}
		}
		return val;
	}

	/**
	 * Walk the dependent objects of a PropertyDependentObjectList and evaluate
	 * each of their properties. Always returns the null marker.
	 * 
	 * @param prop
	 * @param separator
	 * @return the null marker.
	 */
	private static String getPropertyDependentObjectList(PropertyDependentObjectList prop, String separator) {
		String val = NULL;
		if (prop != null) {
			DependentObjectList dol = prop.getDependentObjectListValue();
			Iterator<EngineObject> itDol = dol.iterator();

			while (itDol.hasNext()) {
				EngineObject col = itDol.next();

				col.getClassName();
				Properties props = col.getProperties();

				ArrayList<String> propertyNames = new ArrayList<String>();
				PropertyPair.populateList(propertyNames, props);

				// Names are sorted so the properties of each dependent object are visited in
				// alphabetical order, whatever order PropertyPair.populateList fills the list in.
				Collections.sort(propertyNames);
				Iterator<String> itPropName = propertyNames.iterator();
				while (itPropName.hasNext()) {
					String propName = itPropName.next();

					Property property = props.get(propName);

					// The returned text is not kept; val stays the marker in every case.
					PropertyHelper.getPropertyValueAsString(property);
				}
			}
		}
		return val;
	}

	/**
	 * Get the value of a Property.
	 * 
	 * @param prop
	 *            the property upon which to act.
	 * @return the string value of the given property.
	 */
	public static String getPropertyValueAsString(Property prop) {
		// Any property matched by no branch below keeps this text. That includes a null prop,
		// since instanceof is false for null, and PropertyDependentObjectList, which has no branch
		// here.
		String propertyStringValue = "<Not Implemented>";

		if (prop instanceof PropertyBinary) {
			propertyStringValue = getPropertyBinaryStringValue((PropertyBinary) prop);
		} else if (prop instanceof PropertyBinaryList) {
			// List items are joined with the HTML line-break tag, while scalar values come back as
			// a single item with no separator.
			propertyStringValue = getPropertyBinaryListStringValue((PropertyBinaryList) prop, "<br>");
		} else if (prop instanceof PropertyBoolean) {
			propertyStringValue = getPropertyBooleanStringValue((PropertyBoolean) prop);
		} else if (prop instanceof PropertyBooleanList) {
			propertyStringValue = getPropertyBooleanListStringValue((PropertyBooleanList) prop, "<br>");
		} else if (prop instanceof PropertyDateTime) {
			propertyStringValue = getPropertyDateTimeStringValue((PropertyDateTime) prop);
		} else if (prop instanceof PropertyDateTimeList) {
			propertyStringValue = getPropertyDateTimeListStringValue((PropertyDateTimeList) prop, "<br>");
		} else if (prop instanceof PropertyFloat64) {
			propertyStringValue = getPropertyFloat64StringValue((PropertyFloat64) prop);
		} else if (prop instanceof PropertyFloat64List) {
			propertyStringValue = getPropertyFloat64ListStringValue((PropertyFloat64List) prop, "<br>");
		} else if (prop instanceof PropertyId) {
			propertyStringValue = getPropertyIdStringValue((PropertyId) prop);
		} else if (prop instanceof PropertyIdList) {
			propertyStringValue = getPropertyIdListStringValue((PropertyIdList) prop, "<br>");
		} else if (prop instanceof PropertyInteger32) {
			propertyStringValue = getPropertyInteger32StringValue((PropertyInteger32) prop);
		} else if (prop instanceof PropertyInteger32List) {
			propertyStringValue = getPropertyInteger32ListStringValue((PropertyInteger32List) prop, "<br>");
		} else if (prop instanceof PropertyString) {
			propertyStringValue = getPropertyStringValue((PropertyString) prop);
		} else if (prop instanceof PropertyStringList) {
			propertyStringValue = getPropertyStringListStringValue((PropertyStringList) prop, "<br>");
		} else if (prop instanceof PropertyEngineObject) {
			propertyStringValue = getPropertyEngineObjectStringValue((PropertyEngineObject) prop, "<br>");
		}

		return propertyStringValue;
	}

}
