/*
 * Holds text toasts in a concurrent queue and shows one at a time in a box placed against a
 * ScrollPanel2, with an Interpolator giving the box its height and alpha. Each update steps the
 * toast through its states: present takes the next toast, startTimer fixes the deadline once
 * fader.d() is true, and complete runs when time is up or another toast is waiting. A later update
 * then drops the toast once fader.e() is false. paint draws whatever is current.
 */
package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ToastQueue extends    Widget4
{
    
    private final Interpolator fader;
    /**
     * A ConcurrentLinkedQueue lets enqueue add toasts from any thread while update removes them.
     */
    Queue<TextLabel10>         queue    = new ConcurrentLinkedQueue<TextLabel10>();
    TextBlock label30;
    public Queue<TextLabel10> getQueue ( )
    {
        return this.queue;
    }
    
    /**
     * Long.MAX_VALUE means the display time has not started; startTimer sets the real start, and
     * isExpired adds current.b() to it.
     */
    private long deadline = java.lang.Long.MAX_VALUE;
    Timer     timer = new Timer();
    
    /**
     * Set by complete and cleared when the toast is dropped, so complete runs at most once per
     * toast.
     */
    private boolean           finished;
    
    ScrollPanel2         screen;
    
    TextLabel10          current;

    public ToastQueue ( ScrollPanel2 screen )
    {
        fader = new Interpolator( 0.3, 0.0, 14.5 );
        this.screen = screen;
        setWidth( 0.0 );
    }

    /**
     * Resets current, deadline and finished together, so the next update starts fresh with a
     * queued toast.
     */
    public void clearCurrent ( ) { current = null; setDeadline( Long.MAX_VALUE ); finished = false; }

    /**
     * Bypasses the queue and replaces the toast on screen; its display time again waits for
     * fader.d().
     */
    public void showNow ( TextLabel10 toast )
    {
        clearCurrent();
        present( toast );
    }

    public int enqueue ( TextLabel10 toast )
    {
        queue.add( toast );
        // Gives the toast's position at that moment: on an empty queue this returns 0. Later
        // removals shift it.
        return queue.size() - 1;
    }
    
    public Interpolator getFader ( )
    {
        return this.fader;
    }
    
    @Override
    public BoundingBox2 getBounds ( )
    {
        // Insets the box by 2.5 on each side, hence width minus 5. Its height follows fader.h()
        // less 0.5 but never drops below 4, so 14.5 gives 14.0, and its top sits fader.h() above
        // screen.g() plus screen.j().
        return new BoundingBox2(screen.a() + 2.5,
                                screen.g() + screen.j()  - fader.h(),
                                screen.c() - 5.0,
                                Math.max(Math.max(fader.h() - 0.5, 4.0), 0.0));
    }
    
    @Override
    public double getSpacingX ( )
    {
        return 0.0;
    }
    
    @Override
    public double getSpacingY ( )
    {
        return 0.0;
    }

    public long getDeadline ( )
    {
        return deadline;
    }

    private void setDeadline( long deadline )
    {
        this.deadline = deadline;
    }
    
    @Override
    public void handleEvent ( Linker2 lh )
    {
    }
    
    @Override
    public void onDetach ( )
    {
    }
    
    @Override
    public void onStop ( )
    {
    }
    
    @Override
    public void tick ( )
    {
        this.setWidth( 0 );
        super.tick();
    }
    
    @Override
    public void update ( )
    {
        // Nothing advances unless timer.b(0L) returns true.
        if ( !timer.b( 0L ) )
        {
            return;
        }
            
        // fade-out finished: drop the current toast
        if ( finished && ! fader.e() )
        {
            timer.b();
            current = null;
            setDeadline( Long.MAX_VALUE );
            finished = false;
            return;
        }
            
        if ( current == null )
        {
            if ( queue.isEmpty() )
            {
                return;
            }
            
            present( queue.remove() );
            return;
        }
            
        // start the display timer once the fade-in is done
        if ( getDeadline() == Long.MAX_VALUE )
        {
            // Display time counts from when fader.d() first returns true, not from present.
            if ( getFader().d() )
            {
                startTimer();
            }
            
            return;
        }
        
        if ( finished )
        {
            return;
        }
            
        // Ends the toast when its time is up, or early if another toast waits and fader.e() is
        // false.
        if ( !( isExpired() || canPresent() ) )
        {
            return;
        }
        
        complete();
    }

    private boolean isExpired ( )
    {
        // With deadline 1000 and current.b() 3000, this becomes true only once the clock passes
        // 4000.
        if ( deadline == Long.MAX_VALUE || deadline + current.b() >= System.currentTimeMillis() )
        {
            return false;
        }
        
        return true;
    }

    private boolean canPresent ( )
    {
        if ( getFader().e() )
        {
            return false;
        }
        
        if ( queue.isEmpty() )
        {
            return false;
        }
        
        return true;
    }

    private void complete ( )
    {
        fader.j();
        finished = true;
    }

    private void present ( TextLabel10 toast )
    {
        current = toast;
        // label30 is rebuilt with each toast and must be set before draw reads it, which is why
        // present sets it together with current.
        label30 = new TextBlock(current.a(), 0.8f);
        label30.j(screen.c() - 14.0);
        fader.p();
    }

    private void startTimer ( )
    {
        this.deadline = System.currentTimeMillis();
    }

    @Override
    public void paint ( )
    {
        draw();
    }
    
    private void draw ( )
    {
        if ( current == null )
        {
            return;
        }
            
        GlDraw.getScaledHeight();
        
        // Gives the fader the larger of 14.5 or label height plus 8, so a label 20 high gives 28.
        fader.d( Math.max( 14.5, this.label30.h() + 8.0 ) );
        
        // Box and border alpha follow fader.q(); text takes a quarter when fader.e() is false and
        // fader.f() is true, so q 1.0 gives 255 and 63.
        int alpha     = (int) ( 255 * fader.q());
        int tAlpha    = alpha;
        
        if ( fader.e() )
            ;
        else if ( fader.f() )
        {
            tAlpha = (int) ( 255 * fader.q() / 4 );
        }
        
        BoundingBox2 b = getBounds();
        
        AlphaColor bkg    = new AlphaColor( (int) (current.d().getRed()),
                                            (int) (current.d().getGreen()),
                                            (int) (current.d().getBlue()),
                                            alpha );
        
        AlphaColor border = new AlphaColor( (int) (current.c().getRed()),
                                            (int) (current.c().getGreen()),
                                            (int) (current.c().getBlue()),
                                            alpha );
        double     pad  = 6;
        
        GlShapes.b( b.a(),
                                  b.d(),
                                  b.b(),
                                  b.c(),
                                  bkg );
        
        // Draws the border half a unit outside the box, so width and height grow by 1.
        GlShapes.a( b.a() - 0.5,
                                  b.d() - 0.5,
                                  b.b() + 1,
                                  b.c() + 1,
                                  border,
                                  2f,
                                  1f,
                                  1f );
        
        this.label30.c( b.a() + pad );
        // Puts the text 4 below the box top, capped at pad above screen.g() plus screen.j().
        this.label30.d( Math.min( b.d() + 4.0, screen.g() + screen.j() - pad ) );
        this.label30.b( new AlphaColor( this.current.c().darker().getRGB(), tAlpha ) );
        
        // Clips the text to the box; every pushScissor needs its popScissor.
        GlDraw.pushScissor( b.a(), b.d(), b.b(), b.c() );
        this.label30.x();
        GlDraw.popScissor();
        
        GlDraw.getScaledWidth();
    }
}
