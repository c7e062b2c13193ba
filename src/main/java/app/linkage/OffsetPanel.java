/*
 * Outlined box that keeps its owning context and reports two extra units of height.
 */
package app.linkage;

class OffsetPanel extends OutlinedBox {

  final Context owner;

  OffsetPanel(Context context, boolean paramBoolean) { super(paramBoolean);
    this.owner = context;
  }

  @Override
  public double getHeight() { return super.getHeight() + 2.0D; }
}
