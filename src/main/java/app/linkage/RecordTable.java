/*
 * An ordered list of four-int records (low, high, mid, extra) tied to a ConstantPool. In a stream
 * the table is a count followed by four unsigned 16-bit fields per record. addRecord and
 * insertRecord drop any record whose low is not below its high, but records read from a stream are
 * not filtered. shiftAll moves the low, high and mid positions, while remap copies each extra
 * entry into another pool.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordTable implements Cloneable {
	private List<Quad> records;
	private ConstantPool table;

	/**
	 * Walks the source backwards and inserts each record at the same position, which leaves them
	 * in source order: for [A,B], B goes in first and A then lands before it. The offset is added
	 * to low, high and mid but not to extra.
	 */
	public void appendFrom(int position, RecordTable records, int indexOffset) {
		int i = records.size();

		while(--i >= 0) {
			Quad record = records.records.get(i);
            insertRecord(position, record.low + indexOffset, record.high + indexOffset, record.mid + indexOffset, record.extra);
        }
	}

    public int getHigh(int index) {
        return this.records.get(index).high;
    }

    /**
     * Positions are copied unchanged; only extra is moved into the target pool through copyEntry,
     * using the given name map.
     */
    public RecordTable remap(ConstantPool target, Map<String, String> remap) {
		RecordTable result = new RecordTable(target);
		ConstantPool pool = this.table;

		for(Quad record : this.records) {
			int extra = pool.copyEntry(record.extra, target, remap);
            result.addRecord(record.low, record.high, record.mid, extra);
		}
		
		return result;
	}

	public void removeAt(int index) {
		this.records.remove(index);
	}

	void writeTo(DataOutputStream stream) throws IOException {
        // writeShort keeps only the low 16 bits, matching the readUnsignedShort calls in the
        // stream constructor.
        stream.writeShort(this.size());

		for(Quad table : this.records) {
			stream.writeShort(table.low);
            stream.writeShort(table.high);
			stream.writeShort(table.mid);
			stream.writeShort(table.extra);
		}
	}

	public void setHigh(int index, int high) {
		this.records.get(index).high = high;
	}

	public void setMid(int index, int mid) {
		this.records.get(index).mid = mid;
	}

	public void insertRecord(int position, int a, int b, int c, int d) {
		if(a < b) {
			this.records.add(position, new Quad(a, b, c, d));
		}
	}

	public void setLow(int index, int low) {
		this.records.get(index).low = low;
	}

	public void addRecord(int a, int b, int c, int d) {
		if(a < b) {
			this.records.add(new Quad(a, b, c, d));
		}
	}

    public int size() {
        return this.records.size();
    }
    
    /**
     * The list is copied but the Quad objects are shared, so a setter on the clone also changes
     * the original's record.
     */
    public Object clone() throws CloneNotSupportedException {
		RecordTable clone = (RecordTable)super.clone();
		
		clone.records = new ArrayList(this.records);
		
        return clone;
    }

	/**
	 * Shifts values above index; value 5 with index 5 and offset 3 becomes 8 only when equality is
	 * true, while value 7 becomes 10 either way.
	 */
	private static int adjustIndex(int value, int index, int offset, boolean equality) {
		if(value > index || equality && value == index) {
			value = value + offset;
		}

		return value;
	}
	
	public int getExtra(int index) {
		return this.records.get(index).extra;
	}

	public int getMid(int index) {
		return this.records.get(index).mid;
	}

	public int getLow(int index) {
		return this.records.get(index).low;
	}

	RecordTable(ConstantPool table, DataInputStream stream) throws IOException {
		this.table = table;

		int size = stream.readUnsignedShort();
		ArrayList list = new ArrayList(size);

		for(int i = 0; i < size; i++) {
			int low = stream.readUnsignedShort();
			int high = stream.readUnsignedShort();
			int mid = stream.readUnsignedShort();
			int extra = stream.readUnsignedShort();

			list.add(new Quad(low, high, mid, extra));
		}
		
		this.records = list;
	}

	void shiftAll(int index, int offset, boolean equality) {
		for(Quad record : this.records) {
			record.low = adjustIndex(record.low, index, offset, equality);
            record.high = adjustIndex(record.high, index, offset, equality);
			record.mid = adjustIndex(record.mid, index, offset, equality);
		}
	}

	public void setExtra(int index, int extra) {
		this.records.get(index).extra = extra;
	}

	public RecordTable(ConstantPool table) {
		this.table = table;
        this.records = new ArrayList();
	}

}
