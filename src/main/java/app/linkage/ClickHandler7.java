package app.linkage;

import java.awt.Point;

class ClickHandler7
    implements ClickListener4
{

    ClickHandler7(ChartPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onClick(Point point, ClickEvent event)
    {
        // The order matters: the session is built from chartOf, which must already return the new
        // chart. The update is then scheduled on that chart's controller.
        ChartPanel.setChart(panel, new MainPanel4(ChartPanel.selectionOf(panel)));
        ChartPanel.setSession(panel, ModuleOverlay.createElement(panel, ChartPanel.chartOf(panel), LinkedElement.class));
        ChartPanel.chartOf(panel).getController().schedule(new StateUpdater(this));
    }

    @Override
    public void onMove(Point point)
    {
    }

    final ChartPanel panel;
}
