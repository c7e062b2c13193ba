/*
 * Abstract base for a tree of on-screen widgets that carry position, preferred and minimum size,
 * child widgets, mouse listeners, character input handlers and an optional hover label. Each frame
 * the tree is walked top-down in several passes. tick advances state, updateTree paints,
 * updateFocus accumulates hover time on the hovered path, and dispatchEvent routes an input event
 * to hovered children before this widget's own handler and listeners. Hover labels share state
 * with the rest of the program through Preferences.renderer, which updateUptime sets and reset
 * clears, and updateFocus reads Preferences.activeWrapper to limit which widgets react.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Widget4 implements ColorTheme {
   public final float padding;
   private double prefWidth;
   private List< Widget4 > children;
   private long lastTick;
   private InfoBox label;
   private Color background;
   private long uptime;
   private ScrollPanel2 owner;
   /**
    * -1 means no minimum has been set yet, so the first setHeight call also becomes the minimum.
    */
   private double minHeight = -1.0d;
   private double minWidth = -1.0d;
   private boolean enabled;
   private double posY;
   /**
    * A copy-on-write list lets listeners be added or removed while dispatchEvent is iterating over
    * it.
    */
   private List< ClickListener4 > mouseListeners;
   private boolean pinned;
   private long lastStamp;
   private List< CharInputHandler > attachments;
   private boolean autoWidth;
   private Setting layout;
   private boolean drawEnabled;
   private boolean fixedSize;
   private double prefHeight;
   private Event2 lastEvent;
   /**
    * Static, so one array is shared by every widget instance.
    */
   private static int[] ITEM_CACHE;
   private boolean visible;
   private ClickableWidget container;
   private double posX;
   public final double scale;
   public final float gap;

   static {
      if ( getSharedCache( ) != null ) {
         setSharedCache( new int[5] );
      }
   }

   public void removeListener( ClickListener4 listener ) {
      this.mouseListeners.remove( listener );
   }

   public double getMinWidth( ) {
      return this.minWidth;
   }

   @Override
   public void setPosY( double posY ) {
      this.posY = posY;
   }

   public void setMinWidth( double minWidth ) {
      this.minWidth = minWidth;
   }

   public void setMinHeight( double minHeight ) {
      this.minHeight = minHeight;
   }

   @Override
   public void setWidth( double width ) {
      this.prefWidth = width;
      // Only the first width is copied while the minimum is unset. For example, setWidth(100) then
      // setWidth(50) leaves minWidth at 100 and prefWidth at 50.
      if ( this.minWidth == -1.0D ) {
         this.minWidth = width;
      }
   }

   /**
    * The parent paints before its children, so children draw on top. An inactive child's whole
    * subtree is skipped.
    */
   public void updateTree( ) {
      this.onPaint( );

      for ( Widget4 w : this.getChildren( ) ) {
         if ( w.isActive( ) ) {
            w.updateTree( );
         }
      }

   }

   public Widget4( ) {
      this.enabled = true;
      this.mouseListeners = new CopyOnWriteArrayList<ClickListener4>( );
      this.attachments = new ArrayList<CharInputHandler>( );
      this.children = new ArrayList<Widget4>( );
      this.gap = 5f;
      this.padding = 8f;
      this.scale = 0.15d;
      this.drawEnabled = true;
      this.visible = true;
   }

   public Widget4 setBackground( Color background ) {
      this.background = background;
      return this;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   @Override
   public boolean isActive( ) {
      // A hidden layout overrides everything else. Without a layout, only the enabled flag
      // decides.
      if ( this.getLayout( ) != null && this.getLayout( ).isHidden( ) ) {
         return false;
      }

      boolean isLeaf = true;
      if ( this.layout != null ) {
         isLeaf = this.layout.checkRules( );
      }

      return this.enabled && isLeaf;
   }

   public List< CharInputHandler > getAttachments( ) {
      return this.attachments;
   }

   public List< Widget4 > getChildren( ) {
      return this.children;
   }

   public void addAttachment( CharInputHandler attachment ) {
      this.attachments.add( attachment );
   }

   public BoundingBox2 getBounds( ) {
      // Built fresh on each call from the getters, so it reflects the content-based width and
      // height.
      return new BoundingBox2( this.getPosX( ), this.getPosY( ), this.getWidth( ), this.getHeight( ) );
   }

   public List< ClickListener4 > getMouseListeners( ) {
      return this.mouseListeners;
   }

   // Outlines the widget with one-pixel magenta edges.
   public void drawBounds( ) {
      Draw.fillRect( (float) this.getPosX( ), (float) this.getPosY( ), 1.0F, (float) this.getHeight( ), Color.MAGENTA );
      Draw.fillRect( (float) this.getPosX( ), (float) this.getPosY( ), (float) this.getWidth( ), 1.0F, Color.MAGENTA );
      Draw.fillRect( (float) this.getPosX( ) + (float) this.getWidth( ), (float) this.getPosY( ), 1.0F, (float) this.getHeight( ), Color.MAGENTA );
      Draw.fillRect( (float) this.getPosX( ), (float) this.getPosY( ) + (float) this.getHeight( ), (float) this.getWidth( ), 1.0F, Color.MAGENTA );
   }

   @Override
   public void setPosX( double posX ) {
      this.posX = posX;
   }

   @Override
   public void setHeight( double height ) {
      this.prefHeight = height;
      if ( this.minHeight == -1.0D ) {
         this.minHeight = height;
      }
   }

   public ScrollPanel2 getOwner( ) {
      return this.owner;
   }

   public boolean isMouseOver( ) {
      // The mouse is read in the same scaled coordinates that the bounds use.
      MousePosition mouse = GlDraw.getScaledMousePos( );
      return this.getBounds( ).contains( mouse );
   }

   public void setAutoWidth( boolean autoWidth ) {
      this.autoWidth = autoWidth;
   }

   public void addMouseHandler( Actor2 on_over, Actor2 on_out ) {
      this.mouseListeners.add( new MouseHandler( this, on_over, on_out ) );
   }

   public Widget4 setLabel( String label ) {
      // An empty string keeps any existing label instead of clearing it.
      if ( label.length( ) < 1 ) {
         return this;
      }

      this.label = new InfoBox( this, label );
      return this;
   }

   public void setEnabled( boolean enabled ) {
      this.enabled = enabled;
   }

   public void setLayout( Setting layout ) {
      // The layout must be non-null, and this widget is registered for its toggles before any
      // label is derived.
      this.layout = layout;
      layout.addToggleListener( this );
      if ( layout.getConfig( ) == null ) {
         return;
      }

      if ( !( layout.getConfig( ) instanceof Describable ) ) {
         return;
      }

      // A label is taken from the config's description only when the config is Describable.
      this.setLabel( ( (Describable) layout.getConfig( ) ).getDescription( ) );
   }

   public void invalidate( ) {
      // Unlike tick and updateTree, this reaches every child whether or not it is active.
      this.init( );

      for ( Widget4 w : this.getChildren( ) ) {
         w.invalidate( );
      }
   }

   public void reset( ) {
      // Zeroing both counters makes the next hover start its two-second wait from scratch. The
      // label must already be set, since it is dereferenced here.
      this.uptime = 0L;
      this.lastTick = 0L;
      this.label.setVisible( false );
      // Clearing the shared renderer removes this label from global display.
      Preferences.renderer = null;
   }

   public void removeHiddenChildren( ) {
      // The loop runs over a snapshot so that removeChild can change the backing ArrayList without
      // breaking iteration.
      for ( Widget4 w : new CopyOnWriteArrayList<Widget4>( this.getChildren( ) ) ) {
         if ( w.isVisible( ) ) {
            this.removeChild( w );
         }
      }

   }

   public void tick( ) {
      // Uptime did not advance since the last tick: drop the tooltip unless still hovered and active.
      if ( this.uptime != 0L && this.lastStamp == this.uptime ) {
         if ( !this.isMouseOver( ) || !this.isActive( ) ) {
            this.reset( );
         }
      }

      if ( this.label != null ) {
         this.label.setActive( true );
      }

      // The stamp is recorded before update and the child ticks, so the next tick compares against
      // this frame's value.
      this.lastStamp = this.uptime;
      this.update( );
      if ( this instanceof ScrollPanel2 ) {
         ( (ScrollPanel2) this ).updateScroll( );
      }

      for ( Widget4 w : this.getChildren( ) ) {
         if ( !w.isActive( ) ) {
            continue;
         }

         // The test depends only on this widget, so a pinned widget ticks itself but none of its
         // children.
         if ( this.isPinned( ) ) {
            continue;
         }

         w.tick( );
      }

   }

   public static int[] getSharedCache( ) {
      return ITEM_CACHE;
   }

   public Actor2 findRoot( ) {
      // A container takes precedence, then an owner that is itself an Actor2, then this widget
      // when it has no owner, and otherwise the search climbs the owner chain.
      if ( this.container != null ) {
         return this.container.findRoot( );
      } else {
         ScrollPanel2 owner = this.getOwner( );
         if ( owner instanceof Actor2 ) {
            return (Actor2) owner;
         } else if ( owner == null && this instanceof Actor2 ) {
            return (Actor2) this;
         } else {
            return owner.findRoot( );
         }
      }
   }

   public void setPinned( boolean pinned ) {
      this.pinned = pinned;
   }

   public void setDrawEnabled( boolean drawEnabled ) {
      this.drawEnabled = drawEnabled;
   }

   @Override
   public double getHeight( ) {
      // A fixed size returns the preferred height as is. Otherwise the height grows to fit
      // content: with preferred 20 and content 35, the result is 35.
      return this.fixedSize ? this.prefHeight : Math.max( this.prefHeight, this.getContentHeight( ) );
   }

   public void removeChild( Widget4 widget ) {
      this.getChildren( ).remove( widget );
   }

   @Override
   public double getWidth( ) {
      // When autoWidth is set, only the preferred width is returned and content width is ignored.
      return this.autoWidth ? this.prefWidth : Math.max( this.prefWidth, this.getContentWidth( ) );
   }

   public boolean isVisible( ) {
      return this.visible;
   }

   public void onUpdate( ) {
   }

   public void setFixedSize( boolean fixedSize ) {
      this.fixedSize = fixedSize;
   }

   public void dispatchEvent( Event2 evt ) {
      // An equal event arriving twice in a row is ignored.
      if ( evt.equals( this.lastEvent ) ) {
         return;
      }

      // lastEvent is recorded before the getEnabled check, so an event returned early here is
      // still treated as a repeat next time.
      this.lastEvent = evt;
      if ( evt.getEnabled( ) ) {
         return;
      }

      // A listener containing the point built from the event's kind and index stops dispatch
      // entirely.
      for ( ClickListener4 listener : this.getMouseListeners( ) ) {
         if ( listener.contains( new Point( evt.getKind( ), evt.getIndex( ) ) ) ) {
            return;
         }
      }

      for ( Widget4 w : this.getChildren( ) ) {
         if ( !w.isActive( ) ) {
            continue;
         }

         if ( !w.isMouseOver( ) ) {
            continue;
         }

         // While the scroll bar is hovered only clickable children get the event.
         if ( this instanceof ScrollPanel2 && ( (ScrollPanel2) this ).getScrollBar( ) != null
               && ( (ScrollPanel2) this ).getScrollBar( ).isMouseOver( ) && !( w instanceof ClickableWidget ) ) {
            continue;
         }

         // Clickable children receive the event and let the loop continue. The first hovered
         // non-clickable child consumes it, so neither this widget nor its listeners see it.
         w.dispatchEvent( evt );
         if ( !( w instanceof ClickableWidget ) ) {
            return;
         }
      }

      this.handleEvent( evt );

      for ( ClickListener4 mouseListener : this.getMouseListeners( ) ) {
         Point mouse = new Point( Counters.getWidth( ), Counters.getRemaining( ) );
         // Buttons other than left, right and middle reach listeners with a null type.
         ClickEvent type = null;
         if ( evt.getOwner( ) == MouseButton.LEFT_CLICK ) {
            type = ClickEvent.LEFT_CLICK;
         } else if ( evt.getOwner( ) == MouseButton.RIGHT_CLICK ) {
            type = ClickEvent.RIGHT_CLICK;
         } else if ( evt.getOwner( ) == MouseButton.MIDDLE_CLICK ) {
            type = ClickEvent.MIDDLE_CLICK;
         }

         mouseListener.handle( mouse, type );
      }
   }

   public void setContainer( ClickableWidget container ) {
      this.container = container;
   }

   @Override
   public double getPosY( ) {
      return this.posY;
   }

   public double getClampedHeight( ) {
      double height = this.getHeight( );
      if ( this instanceof ScrollPanel2 ) {
         double viewHeight = ( (ScrollPanel2) this ).getViewHeight( );
         // This is true exactly when height exceeds the view height. With height 300 and view 200
         // the result is 200, and with height 150 it stays 150.
         if ( Math.max( height, viewHeight ) > viewHeight ) {
            height = viewHeight;
         }
      }

      return height;
   }

   public boolean isDrawEnabled( ) {
      return this.drawEnabled;
   }

   @Override
   public double getPosX( ) {
      return this.posX;
   }

   public void setOwner( ScrollPanel2 owner ) {
      this.owner = owner;
   }

   public Setting getLayout( ) {
      return this.layout;
   }

   public Widget4 setLabel( InfoBox label ) {
      this.label = label;
      return this;
   }

   public void updateFocus( ) {
      // The widget resizes when no wrapper is active, a text field is active, or this widget is
      // the active wrapper.
      if ( Preferences.activeWrapper == null || Preferences.activeWrapper instanceof TextField
            || Preferences.activeWrapper.equals( this ) ) {
         this.onSizeChanged( );
      }

      // wait starts from the shadow toggle and is cleared once any visited child has a label, so
      // an inner label takes priority over this one.
      boolean wait = Preferences.instance.shadowToggle.get( );

      for ( Widget4 w : this.getChildren( ) ) {
         if ( !w.isActive( ) ) {
            continue;
         }

         if ( !w.isMouseOver( ) ) {
            continue;
         }

         // While a non-text wrapper is active, only that wrapper's own branch keeps receiving
         // focus updates.
         if ( Preferences.activeWrapper != null && !( Preferences.activeWrapper instanceof TextField )
               && !Preferences.activeWrapper.equals( w ) ) {
            continue;
         }

         if ( this instanceof ScrollPanel2 && ( (ScrollPanel2) this ).getScrollBar( ) != null
               && ( (ScrollPanel2) this ).getScrollBar( ).isMouseOver( ) && !( w instanceof ClickableWidget ) ) {
            continue;
         }

         w.updateFocus( );
         if ( w.getLabel( ) != null && wait ) {
            wait = false;
         }
      }

      // No hovered child shows a label, so this widget's own label counts its hover time.
      if ( wait && this.label != null ) {
         this.updateUptime( );
      }
   }

   public void addListener( ClickListener4 listener ) {
      this.mouseListeners.add( listener );
   }

   public double getMinHeight( ) {
      return this.minHeight;
   }

   public static void setSharedCache( int[] sharedCache ) {
      ITEM_CACHE = sharedCache;
   }

   public void removeAttachment( CharInputHandler attachment ) {
      this.attachments.remove( attachment );
   }

   public boolean isPinned( ) {
      return this.pinned;
   }

   public Color getBackground( ) {
      // The default is filled in lazily on first read and kept afterwards.
      if ( this.background == null ) {
         this.background = Defaults.defaultColor;
      }

      return this.background;
   }

   public TextRenderer3 createSurface( double scale ) {
      // Both surface methods fetch a text renderer at the given scale from the global painter.
      // createSurface2 passes false as an extra argument.
      return Client.renderer.getPainter( ).getTextRenderer( scale );
   }

   public void updateUptime( ) {
      if ( this.lastTick == 0L ) {
         // lastTick is set once after each reset and is not advanced here. Each call therefore
         // adds the time since that first call: calls at 0, 100 and 200 ms add 0, 100 and 200,
         // giving an uptime of 300.
         this.lastTick = System.currentTimeMillis( );
      }

      this.uptime = this.uptime + ( System.currentTimeMillis( ) - this.lastTick );
      // After two seconds of hovering the label is shown at the mouse position.
      if ( this.uptime >= 2000L ) {
         MousePosition mouse = GlDraw.getScaledMousePos( );
         this.label.setPosX( mouse.x );
         this.label.setPosY( mouse.y );
         this.label.setVisible( true );
         Preferences.renderer = this.label;
      }

   }

   public void drawBox( ) {
      // With drawing disabled, no background box is drawn at all.
      if ( !this.isDrawEnabled( ) ) {
         return;
      }

      Draw.drawRectFloat( this.getPosX( ), this.getPosY( ), this.getWidth( ), this.getHeight( ), this.getBackground( ) );
   }

   public void addChildren( Widget4... widgets ) {
      // Children are appended in the order given, which is the order tick, updateFocus and
      // dispatchEvent visit them. Owner and container are not set here.
      Collections.addAll( this.getChildren( ), widgets );
   }

   public TextRenderer3 createSurface2( double scale ) {
      return Client.renderer.getPainter( ).getTextRenderer( scale, false );
   }

   public InfoBox getLabel( ) {
      return this.label;
   }

   public TextRenderer3 getTextRenderer( ) {
      return Client.renderer.getPainter( ).getTextRenderer( );
   }

   public void clearListeners( ) {
      // A dispatch loop already in progress keeps iterating over its snapshot, so clearing
      // mid-dispatch does not interrupt it.
      this.mouseListeners.clear( );
   }
}
