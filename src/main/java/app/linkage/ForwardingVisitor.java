/*
 * Base for a chain of visitors in which each forward method passes its arguments unchanged to the
 * delegate and does nothing when no delegate is set. A subclass can override only the calls it
 * handles and call super to pass them on. The constructor rejects any api value outside a fixed
 * set, and for one of those values it registers the instance with ApiRegistry before any field is
 * assigned.
 */
package app.linkage;

/**
 * Посетитель, передающий все вызовы делегату, если он задан.
 */
public abstract class ForwardingVisitor {
    /**
     * Версия API, в которой работает посетитель.
     */
    protected final int api;
    /**
     * Делегат, которому передаются вызовы.
     * Null, если делегата нет.
     */
    protected ForwardingVisitor delegate;

    /**
     * Leaves the delegate null, so every forward call is a no-op until a subclass sets the
     * protected delegate field.
     */
    protected ForwardingVisitor(int api) {
        this(api, null);
    }

    /**
     * Проверяет версию API и запоминает делегата.
     */
    protected ForwardingVisitor(int api, ForwardingVisitor delegate) {
        // Any value not listed here throws IllegalArgumentException, so no instance exists with an
        // unchecked api.
        switch (api) {
            case 262144:
            case 327680:
            case 393216:
            case 458752:
            case 524288:
            case 589824:
            case 17432576: {
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported api " + api);
        }
        // Эта версия API дополнительно регистрируется.
        if (api == 17432576)
            ApiRegistry.register(this);
        this.api = api;
        this.delegate = delegate;
    }

    public ForwardingVisitor getDelegate() {
        return delegate;
    }

    /**
     * Each forward method reads delegate on every call, so setting or clearing it later changes
     * where the following calls go.
     */
    public void forwardName(String name) {
        if (delegate != null)
            delegate.forwardName(name);
    }

    public void forwardSingle(String reference) {
        if (delegate != null)
            delegate.forwardSingle(reference);
    }

    public void forwardOther(String reference) {
        if (delegate != null)
            delegate.forwardOther(reference);
    }

    public void forwardTyped(String typeIdent, int index, String reference) {
        if (delegate != null)
            delegate.forwardTyped(typeIdent, index, reference);
    }

    /**
     * The parameters array is passed on by reference rather than packed into a new varargs array.
     */
    public void forwardVarargs(String name, String... parameters) {
        if (delegate != null)
            delegate.forwardVarargs(name, parameters);
    }

    public void forwardIndexedVarargs(String buffer, int offset, String... parameters) {
        if (delegate != null)
            delegate.forwardIndexedVarargs(buffer, offset, parameters);
    }

    public void forwardIndexed(String buffer, int offset, String... parameters) {
        if (delegate != null)
            delegate.forwardIndexed(buffer, offset, parameters);
    }

    public void forwardReset() {
        if (delegate != null)
            delegate.forwardReset();
    }
}
