/*
 * Pairs a name with an int index; equals and hashCode both use the pair, so instances can serve as
 * keys in hash-based collections.
 */
package app.linkage;

import java.util.Objects;

class NamedIndex {
String name;
int index;
public NamedIndex(String name, int index) {
	super();
	this.name = name;
	this.index = index;
}
public String getName() {
	return name;
}
public int getIndex() {
	return index;
}
@Override
public boolean equals(Object o) {
	try {
	if(o instanceof NamedIndex) {
		
	// A null name on either side throws NullPointerException here.
	if( !((NamedIndex)o).getName().equals(this.getName()))return false;
	if( ((NamedIndex)o).getIndex() != this.getIndex())return false;
	return true;
	}
	return false;
	}
	catch(GameException c) {throw passThrough(c);}
}
private static GameException passThrough(GameException exception) {
	  return exception;
   }
@Override
public int hashCode() {
	return Objects.hash(this.getName(),this.getIndex());
}
}
