/*
 * A widget that draws nothing and ignores events, only reserving the fixed preferred width and
 * height given to its constructor.
 */
package app.linkage;

public class FixedBox extends Widget4 {

      private double width, height;
	/**
	 * One array shared by every FixedBox; it has no bearing on any box's size.
	 */
	private static String[] tags;

      @Override
      public double getPreferredHeight() {
            return height;
      }

      @Override
      public void init() {}

      @Override
      public void onEvent(final Event2 e2) {}

      @Override
      public void onAttach() {}

      @Override
      public double getPreferredWidth() {
            return width;
      }

      public FixedBox(final double width, final double height) {
            this.width = width;
            this.height = height;

      }

      @Override
      public void onDetach() {

      }

      @Override
      public void draw() {

      }

	public static String[] getTags() {
		return tags;
	}

	public static void setTags(String[] tags) {
		FixedBox.tags = tags;
	}

      static {
            // Any existing array is left alone; otherwise one with a single null slot is
            // installed, so getTags is not null right after class initialization.
            if (FixedBox.getTags() == null)
                  FixedBox.setTags(new String[1]);
      }

}
