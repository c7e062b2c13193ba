package app.linkage;

import java.io.IOException;
import java.util.HashMap;

/** Чтение и запись карты по пути. */
public interface MapStore {
	/**
	 * Implementations map a path to a HashMap. Failures surface as IOException.
	 */
	public HashMap read(String path) throws IOException;
	public void write(HashMap map, String path) throws IOException;
}
