/*
 * Fixed-size text field that, whenever layout runs with non-empty text, hands that text to its
 * owning PageView and then empties itself.
 */
package app.linkage;

class ActionItem extends TextField
{
    final PageView owner;

    ActionItem(PageView pageView, String initText)
    {
        super(initText);
        owner = pageView;
    }

    @Override
    public double getPreferredWidth()
    {
        return 104.0D;
    }

    @Override
    public double getPreferredHeight()
    {
        return 22.0D;
    }

    @Override
    public float getPadding()
    {
        return 2;
    }

    @Override
    public void layout()
    {
        if (!getText().equals(""))
        {
            PageView.handleInput(owner, getText());
            // Clearing after the handoff stops the next layout pass from sending the same text
            // again.
            setText("");
        }
    }
}
