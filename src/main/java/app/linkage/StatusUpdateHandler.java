package app.linkage;

/**
 * On each UI event, copies the sync record's display text into the text element, but only while
 * the record is enabled; otherwise the text is left as is.
 */
class StatusUpdateHandler implements Handler {

	final ChartView bridge;
	final SyncRecord source;
	final TextElement listener;
	
	@Override
	public void handle(UiEvent event) {
		if(source.isEnabled()) {
			listener.setText(source.getDisplayText());
		}
	}

	StatusUpdateHandler(ChartView chartView, SyncRecord syncRecord,
			TextElement textElement) {
		super();
		bridge = chartView;
		source = syncRecord;
		listener = textElement;
	}
	
	
}
