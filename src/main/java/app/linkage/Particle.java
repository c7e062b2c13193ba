/*
 * Mutable particle driven by a ParticleLayer. init resets its motion and life and sets a
 * RenderHandler. Each update lets that handler act, spends life by the tick count and moves the
 * particle by its velocity, handing it back to the layer once life runs out. render draws it
 * either as a point or as a sized, tinted image.
 */
package app.linkage;

public class Particle
{

    public static final int MODE_1 = 1, MODE_2 = 2, MODE_3 = 3;

    protected float x, y, velocityX, velocityY, size = 10, life, startLife, scale = 1;
    protected int mode = MODE_1, age;
    protected boolean dead = false;
    protected Drawable image;
    protected Color3 color = Color3.DEFAULT;
    private RenderHandler behavior;

    /**
     * Obtained once at class load and shared by every particle.
     */
    protected static Gfx gl = GlFactory.get();

    private ParticleLayer system;

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setLife(float life)
    {
        this.life = life;
    }

    public void addLife(float life)
    {
        this.life += life;
    }

    public void resetLife()
    {
        life = 1;
    }

    public float getLife()
    {
        return life;
    }

    public float getStartLife()
    {
        return startLife;
    }

    public void addColor(float r, float g, float b, float a)
    {
        // The shared default color is first swapped for a private white copy, so the addition
        // never changes the default itself.
        if (color == Color3.DEFAULT)
            color = new Color3(1, 1, 1, 1);
        color.r += r;
        color.g += g;
        color.b += b;
        color.a += a;
    }

    //0xFF (255) = 1 color
    public void addColor(int r, int g, int b, int a)
    {
        if (color == Color3.DEFAULT)
            color = new Color3(1, 1, 1, 1);
        // For example, r 128 adds about 0.502 to the red channel.
        color.r += r / 255f;
        color.g += g / 255f;
        color.b += b / 255f;
        color.a += a / 255f;
    }

    public float getSize()
    {
        return size;
    }

    public void addSize(float size)
    {
        this.size += size;
        // Size never drops below 0.
        this.size = Math.max(0, this.size);
    }

    public float getX()
    {
        return x;
    }
    
    public float getY(){
        return y;
    }

    public boolean isAlive()
    {
        return life > 0;
    }

    public Particle(ParticleLayer layer)
    {
        system = layer;
    }

    public void init(RenderHandler behavior, float life)
    {
        this.behavior = behavior;
        // Mode, color and image keep their previous values across init.
        age = 0;
        y = x = 0;
        velocityX = velocityY = 0;
        size = 10;
        // startLife keeps the initial amount for getStartLife while life counts down.
        this.life = (startLife = life);
        dead = false;
        scale = 1;
    }
    
    public void update(int ticks)
    {
        // behavior is set only by init, so calling update before init fails with a
        // NullPointerException.
        behavior.handleInput(this, ticks);
        // For example, life 3 with ticks 2 leaves 1 and moves x by 2 * velocityX, while ticks 3
        // leaves 0 and releases the particle without moving it.
        this.life -= ticks;
        if (life > 0)
        {
            x += ticks * velocityX;
            y += ticks * velocityY;
        } else
        {
            system.release(this);
        }
    }

    public void move(float x, float y)
    {
        this.x += x;
        this.y += y;
    }

    public void setSpeed(float f)
    {
        // Rescales the velocity to length f while keeping its direction; e.g. (3, 4) with f 10
        // becomes (6, 8).
        float v = (float) Math.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY); //current velocity;
        velocityX *= f;
        velocityY *= f;
        this.velocityX /= v;
        this.velocityY /= v;
        
    }
    
    public void render()
    {
        // mode 2, or mode 1 on a layer that uses points, is drawn as a single point
        if ((system.isUsingPoints() && mode == MODE_1) || mode == MODE_2)
        {
            Texture.unbind();
            gl.enable(2832);
            gl.setPointSize(size / 2f);
            color.bind();
            gl.begin(0);
            gl.vertex(x, y);
            gl.end();
        } else
        {
            // A live particle at scale 1 is drawn directly, as a square of side size centered on
            // (x, y).
            if (!dead && scale == 1)
            {
                color.bind();
                image.draw((int) (x - size / 2f), (int) (y - size / 2f), (int) size, (int) size);
            } else
            {
                // Otherwise the matrix is moved to the position so that rotation and the vertical
                // scale act around the particle's center, and popMatrix restores it afterwards.
                gl.pushMatrix();
                gl.translate(x, y, 0);
                if (dead)
                {
                    // Dead particles are rotated by the angle of their position vector from the
                    // origin, in degrees.
                    float a = (float) (Math.atan2(y, x) * 180.0 / 3.141592653589793);
                    gl.rotate(a, 0, 0, 1);
                }
                gl.scale(1f, scale, 1f);
                image.drawTinted((int) -(size / 2f), (int) -(size / 2f), (int) size, (int) size, color);
                gl.popMatrix();
            }
            
        }
    }

    public void moveRelative(float x, float y)
    {
        moveRelative(x, y, 1);
    }

    public void moveRelative(float x, float y, float speed)
    {
        // Sets the velocity to the direction times speed; the position changes only through
        // update, move, translate or setPosition.
        this.velocityX = x * speed;
        this.velocityY = y * speed;
    }

    public void translate(float x, float y)
    {
        this.x += x;
        this.y += y;
    }

    public void addVelocity(float x, float y)
    {
        this.velocityX += x;
        this.velocityY += y;
    }

    public void setImage(Drawable im)
    {
        this.image = im;
    }

    public void setDead(boolean dead)
    {
        this.dead = dead;
    }

    public boolean isDead()
    {
        return dead;
    }

    public void setColor(float r, float g, float b, float a)
    {
        // As in addColor, the shared default is replaced with a new color rather than written to.
        if (this.color == Color3.DEFAULT)
        {
            this.color = new Color3(r, g, b, a);
        } else
        {
            this.color.r = r;
            this.color.g = g;
            this.color.b = b;
            this.color.a = a;
        }
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public int getMode()
    {
        return age;
    }

    public void setPosition(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return super.toString() + " : " + life;
    }

    public void setSize(float size)
    {
        this.size = size;
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public RenderHandler getBehavior()
    {
        return behavior;
    }

    public Color3 getColor()
    {
        return color;
    }
}
