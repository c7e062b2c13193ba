package app.linkage;

public class SizedBox extends TextField {
	@Override
	public float getPadding() {
		return 0.0F;
	}

	@Override
	public void paint() {
		super.paint();
	}

	@Override
	public double getPreferredHeight() {
		return 0.0D;
	}

	@Override
	public double getPreferredWidth() {
		return 0.0D;
	}

	@Override
	public void layout() {
	}

	public SizedBox(String s) {
		super(s);
		setHeight(100.0D);
		setWidth(20.0D);
	}
}
