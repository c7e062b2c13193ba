/*
 * Records visitor calls into an in-memory list instead of forwarding them, then replays them onto
 * another visitor through writeTo. A named collector holds alternating name and value entries in
 * values, while an unnamed one, used for arrays, holds values only. Enums are stored as
 * two-element String arrays, nested values as child collectors and arrays as lists. writeValue
 * dispatches on those same types during replay.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ValueCollector extends DelegatingVisitor2 {

	public String name;

	public List<Object> values;

	public void writeTo(DelegatingVisitor2 annotationVisitor) {
		if (annotationVisitor != null) {
			if (values != null) {
				// Steps by two, reading values as name and value pairs, which is the layout a
				// named collector produces.
				for (int i = 0, n = values.size(); i < n; i += 2) {
					String name = (String) values.get(i);
					Object value = values.get(i + 1);
					writeValue(annotationVisitor, name, value);
				}
			}
			// A null target skips the whole replay, including visitEnd. A non-null target always
			// receives visitEnd, even when there are no values.
			annotationVisitor.visitEnd();
		}
	}

	public ValueCollector(int api, String name) {
		super(api);
		this.name = name;
	}

	public void visitValue(String name, Object value) {
		if (values == null) {
			// A capacity of 2 fits one name and value pair for a named collector, and 1 fits a
			// single array element.
			values = new ArrayList<Object>(this.name != null ? 2 : 1);
		}
		if (this.name != null) {
			values.add(name);
		}
		// Primitive arrays become lists, so writeValue replays them element by element through
		// addArray instead of as one value.
		if (value instanceof byte[]) {
			values.add(ListUtil.asList((byte[]) value));
		} else if (value instanceof boolean[]) {
			values.add(ListUtil.asList((boolean[]) value));
		} else if (value instanceof short[]) {
			values.add(ListUtil.asList((short[]) value));
		} else if (value instanceof char[]) {
			values.add(ListUtil.asList((char[]) value));
		} else if (value instanceof int[]) {
			values.add(ListUtil.asList((int[]) value));
		} else if (value instanceof long[]) {
			values.add(ListUtil.asList((long[]) value));
		} else if (value instanceof float[]) {
			values.add(ListUtil.asList((float[]) value));
		} else if (value instanceof double[]) {
			values.add(ListUtil.asList((double[]) value));
		} else {
			values.add(value);
		}
	}

	public void visitCount(int count) {
	}

	static void writeValue(DelegatingVisitor2 annotationVisitor, String name, Object value) {
		if (annotationVisitor != null) {
			// A String[] is read as an enum pair, with index 0 as the descriptor and index 1 as
			// the value.
			if (value instanceof String[]) {
				String[] typeValue = (String[]) value;
				annotationVisitor.visitEnum(name, typeValue[0], typeValue[1]);
			} else if (value instanceof ValueCollector) {
				ValueCollector source = (ValueCollector) value;
				source.writeTo(annotationVisitor.addNested(name, source.name));
			} else if (value instanceof List) {
				DelegatingVisitor2 arrayAnnotationVisitor = annotationVisitor.addArray(name);
				// A null array visitor means the target does not take the array, so its elements
				// are skipped.
				if (arrayAnnotationVisitor != null) {
					List<?> list = (List<?>) value;
					for (int i = 0, n = list.size(); i < n; ++i) {
						ValueCollector.writeValue(arrayAnnotationVisitor, null, list.get(i));
					}
					arrayAnnotationVisitor.visitEnd();
				}
			} else {
				annotationVisitor.visitValue(name, value);
			}
		}
	}

	public void visitEnum(String name, String name2, String name3) {
		if (values == null) {
			values = new ArrayList<Object>(this.name != null ? 2 : 1);
		}
		if (this.name != null) {
			values.add(name);
		}
		values.add(new String[] { name2, name3 });
	}

	ValueCollector(List<Object> v) {
		super(589824);
		this.values = v;
	}

	@Override
	public void visitEnd() {
	}

	public ValueCollector(String name) {
		this(589824, name);
		// Subclasses must use the constructor that takes an api, because this one throws for any
		// subclass.
		if (getClass() != ValueCollector.class) {
			throw new IllegalStateException();
		}
	}

	public DelegatingVisitor2 addNested(String name, String fullName) {
		if (values == null) {
			values = new ArrayList<Object>(this.name != null ? 2 : 1);
		}
		if (this.name != null) {
			values.add(name);
		}
		ValueCollector nestedValueCollector = new ValueCollector(fullName);
		values.add(nestedValueCollector);
		return nestedValueCollector;
	}

	public DelegatingVisitor2 addArray(String name) {
		if (values == null) {
			values = new ArrayList<Object>(this.name != null ? 2 : 1);
		}
		if (this.name != null) {
			values.add(name);
		}
		List<Object> annotationValues = new ArrayList<Object>();
		values.add(annotationValues);
		// The returned collector shares annotationValues, so elements visited on it appear in this
		// collector's values list.
		return new ValueCollector(annotationValues);
	}
}
