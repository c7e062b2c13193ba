/*
 * Event listener that ignores its arguments: it clears the record's dirty flag, refreshes the
 * client, then removes the record from the client's record store and adds it back.
 */
package app.linkage;

class RecordRefreshListener implements EventListener {
   final ChartView chart;
   final SyncRecord record;

   @Override
   public void onEvent(int first, int second, int code) {
      this.record.setDirty(false);
      Client.instance.refresh();
      Client.instance.getRecordStore().remove(this.record);
      Client.instance.getRecordStore().add(this.record);
   }

   RecordRefreshListener(ChartView chart, SyncRecord record) {
      super();
      this.chart = chart;
      this.record = record;
   }
}
