/*
 * Runs an encoder through three phases held in phase: idle, armed and active. update moves window
 * forward through advance and the superclass, and arms the encoder from idle. activate promotes an
 * armed encoder to active. encode writes a raw byte plus the window until the encoder is active,
 * and after that hands each block to the subclass's encodeBlock.
 */
package app.linkage;

abstract class BaseEncoder extends Codec
{
	static final int PHASE_IDLE = 0;
	static final int PHASE_ARMED = 1;
	static final int PHASE_ACTIVE = 2;
	
	int window;
    int phase;
    
    abstract void encodeBlock(int outPos, byte[] block, int n, byte[] buffer);
    
    @Override
    abstract int pendingBytes();
    
    @Override
    int encode(final int outPos, byte[] block, int n, byte[] buffer) {
        try {
            // Phase 2 (PHASE_ACTIVE) hands the block to the subclass. Both branches return 3.
            if (this.phase == 2) {
                this.encodeBlock(outPos, block, n, buffer);
                return 3;
            }
        }
        catch (GameException gameException) {
            throw unwrap(gameException);
        }
        // When not active, copies the byte at outPos into buffer[n] and writes the current window
        // with writeShort starting at n + 1.
        buffer[n] = block[outPos];
        ByteUtil.writeShort(this.window, buffer, n + 1);
        return 3;
    }
    
    BaseEncoder(final int id, final int weight) {
        super(id);
        this.window = weight;
        this.phase = 0;
    }
    
    @Override
    boolean activate() {
        try {
            // Only an armed encoder can be activated. An idle or already active encoder returns
            // false, so repeated calls change the phase only once.
            if (this.phase == 1) {
                this.phase = 2;
                return true;
            }
            return false;
        }
        catch (GameException gameException) {
            throw unwrap(gameException);
        }
    }
    
    // Arms the encoder once the window leaves the signed 16-bit range.
    @Override
    void update(int n, int limit, final boolean b) {
        try {
            this.window = advance(this.buffer, this.window, n, limit, b);
            super.update(n, limit, b);
            // Arming is checked only from idle, so a window that later returns to range never
            // takes the encoder back to idle.
            if (this.phase != 0) {
                return;
            }
            if (this.window < -32768 || 32767 < this.window) {
                this.phase = 1;
            }
        }
        catch (GameException e) {
            throw unwrap(e);
        }
    }
    
    private static GameException unwrap(GameException e) {
    	return e;
	}
}
