/*
 * Draws a CombatTarget into an offscreen 32x32 framebuffer, then shows that framebuffer's texture
 * as a screen quad. renderScene, reached through the static renderSceneFor, builds a new
 * Framebuffer and stores it in buffy; drawQuad draws from buffy, so it needs a renderScene call
 * first. Both methods read the GL flags and bindings they change at the start and set them back at
 * the end.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class OffscreenRenderer{
	Framebuffer buffy;
	/**
	 * Parameters are x, y, width, height and alpha; for example x=10, y=20, width=32, height=32
	 * gives corners (42,20), (10,20), (10,52) and (42,52).
	 */
	void drawQuad(float arg, float element, int array, int player, float position) {
		GL11.glEnable(2903);
		boolean textureEnabled = GL11.glIsEnabled(3553);
		boolean lightingEnabled = GL11.glIsEnabled(2896);
		boolean alphaEnabled = GL11.glIsEnabled(3008);
		boolean blendEnabled = GL11.glIsEnabled(3042);
		
		// Only flags found off are switched on here, so the restore steps below can rely on the
		// captured values.
		if(!textureEnabled) {
			GlState.enableTexture2D();
		}
		
		if(lightingEnabled) {
			GlState.disableLighting();
		}
		if(lightingEnabled) {
			GlState.disableLighting();
		}
		if(!alphaEnabled) {
			GlState.enableAlpha();
		}
		if(!blendEnabled) {
			GlState.enableBlend();
		}

		// Saved because binding buffy's texture replaces it; it is bound again after the quad is
		// drawn.
		int boundTexture = GL11.glGetInteger(32873);
		this.buffy.bindTexture();
		GL11.glColor4f(1.0f, 1.0f, 1.0f, position);
		GL11.glPushMatrix();
		float uMax = 1.0f;
		float vMax = 1.0f;
		float uMin = 0.0f;
		float vMin = 0.0f;
		GL11.glBegin(7);
		// v is 1 along the edge at y and 0 along the edge at y plus height, while u is 1 on the
		// right edge.
		GL11.glTexCoord2f(uMax, vMax);
		GL11.glVertex2f((float)array + arg, element);
		GL11.glTexCoord2f(uMin, vMax);
		GL11.glVertex2f(arg, element);
		GL11.glTexCoord2f(uMin, vMin);
		GL11.glVertex2f(arg, (float)player + element);
		GL11.glTexCoord2f(uMax, vMin);
		GL11.glVertex2f((float)array + arg, (float)player + element);
		GL11.glEnd();
		GL11.glPopMatrix();
		this.buffy.unbindTexture();
		GlState.bindTexture(boundTexture);
		
		// Texture and lighting go back to the states captured at the start of this method.
		if(!textureEnabled) {
			GlState.disableTexture2D();
		}
		
		if(lightingEnabled) {
			GlState.enableLighting();
		}
		if(alphaEnabled) {
			GlState.enableAlpha();
		}
		
		if(blendEnabled) {
			GlState.enableBlend();
		}
	}
	
	/**
	 * Static entry point that forwards to the private renderScene.
	 */
	static void renderSceneFor(OffscreenRenderer e, CombatTarget c, float tick) {
		e.renderScene(c,tick);
	}
	
	// Draws the target into a 32x32 offscreen framebuffer and restores the previous GL state.
	private void renderScene(CombatTarget c, float tick) {
		int buffWidth = 32;
		int buffHeight = 32;
		// The framebuffer, texture and flags read here are put back after the draw, so callers see
		// no change.
		int framebuffer = GL11.glGetInteger(36006);
		int boundTexture = GL11.glGetInteger(32873);
		boolean scissorTest = GL11.glIsEnabled(3089);
		boolean texture2d = GL11.glIsEnabled(3553);
		
		if(scissorTest) {
			GL11.glDisable(3089);
		}
		
		if(!texture2d) {
			GlState.enableTexture2D();
		}
		
		// 64 bytes give room for 16 ints; the first four are read back at the end to restore the
		// viewport.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(64);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer viewport = byteBuffer.asIntBuffer();
		
		GlHelper.getInteger(2978, viewport);
		GL11.glPushMatrix();
		// Each call makes a new framebuffer and replaces the one drawQuad will use.
		Framebuffer buffy = new Framebuffer(buffWidth, buffHeight, true);
		this.buffy = buffy;
		
		buffy.resize(buffWidth, buffHeight);
		
		buffy.bind(true);
		GlState.resetState();
		GlState.enableBlend();
		GL11.glEnable(2929);
		
		GlState.enableBlend();
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GL11.glClear(16384);
		GL11.glClear(256);

		GL11.glMatrixMode(5889);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// 16 units span the 32-pixel buffer, so one unit covers two pixels; the -2000 translate
		// below sits inside the -1000 to 3000 depth range.
		GL11.glOrtho(0.0, 16.0, 16.0, 0.0, -1000.0, 3000.0);
		GL11.glMatrixMode(5888);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glTranslatef(0.0f, 0.0f, -2000.0f);

		Camera.rotateTilt();
		GL11.glEnable(32826);
		GL11.glPushMatrix();

		GlState.prepareDraw();
		
		Draw.drawModelScaled(c, tick, 0.0, 0.0, true);

		// Pops run in reverse push order, switching matrix mode so each stack loses only the
		// matrix pushed onto it.
		GL11.glPopMatrix();

		GL11.glMatrixMode(5888);
		GL11.glPopMatrix();

		buffy.bindTexture();

		GL11.glMatrixMode(5889);
		GL11.glPopMatrix();
		GL11.glMatrixMode(5888);
		Camera.popMatrix();

		GL11.glDisable(32826);

		buffy.bindTexture();

		buffy.unbind();
		
		GL11.glPopMatrix();
		GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		// Rebinds the framebuffer captured at the start so later drawing goes there again.
		GL30.glBindFramebuffer(36160, framebuffer);
		GlState.bindTexture(boundTexture);
		
		if(scissorTest) {
			GL11.glEnable(3089);
		}
		
		if(!texture2d) {
			GlState.disableTexture2D();
		}
	}
	
	
}
