/*
 * Rewrites a two-byte big-endian value in the buffer inherited from EventBridge, but only for
 * events of kind 8 whose value n2 is at least limit; it writes n2 plus offset at n3 through
 * BigEndianCodec.writeShort.
 */
package app.linkage;

class BoundedDispatcher extends EventBridge
{
    int offset;
    int limit;

    public BoundedDispatcher(final ExchangeCallback exchangeCallback, final int limit, final int offset) {
        super(exchangeCallback);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public void dispatch(final int n, final int n2, final int n3) {
        if (n == 8 && this.limit <= n2) {
            BigEndianCodec.writeShort(n2 + this.offset, this.buffer, n3);
        }
    }
}
