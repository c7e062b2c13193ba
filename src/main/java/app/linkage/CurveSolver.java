/*
 * Finds a size for a record's label by starting at getMinimum() and stepping down by getMaximum()
 * until the label's painted width no longer exceeds getOffset(), then caches the result per
 * record.
 */
package app.linkage;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class CurveSolver extends Module2 {

  static CurveSolver instance;

  LinkedHashMap<String, Double> cache = new LinkedHashMap<>();

  private static GameException unwrap(GameException error) {
    return error;
  }

  public CurveSolver() {
    super(Strings.decode(5335), 0, Category.MISC);
    instance = this;
    setActive(true);
  }

  public double solve(LinkedRecord record) {
    try {
      // The cache key is record.toString(), so records with equal string forms share one cached
      // size.
      if (cache.containsKey(record.toString())) {
        return cache.get(record.toString()).doubleValue();
      } else {
        double size = record.getMinimum();

        // Step the size down until the label fits within the allowed width
        while (size >= record.getScale() && size <= record.getMinimum()) {
          Painter painter = record.isEnabled()
                  ? AppContext2.current.getPainter().painterFor(size, false)
                  : AppContext2.current.getPainter().painterWide(size, false);
          if (painter.getStringWidth(record.getLabel()) > record.getOffset()) {
            // Subtracts getMaximum() and rounds to one decimal with rounding mode 4
            // (ROUND_HALF_UP), e.g. 9.0 minus 0.5 gives 8.5.
            size = new BigDecimal(size)
                    .subtract(BigDecimal.valueOf(record.getMaximum()))
                    .setScale(1, 4)
                    .doubleValue();
          } else {
            cache.put(record.toString(), size);
            return size;
          }
        }

        // Reached when size drops below getScale(); that last, too-small size is still cached and
        // returned.
        cache.put(record.toString(), size);
        return size;
      }
    } catch (GameException e) {
      throw unwrap(e);
    }
  }
}
