/*
 * KeyedEntry whose model token is null until setModel stores one; getModel returns the most
 * recently stored token.
 */
package app.linkage;

public class ViewHolder extends KeyedEntry {
    private Token model = null;

    ViewHolder(ClassFile2 source, String path, ClassFile2 viewKey) throws CompileException {
        super(source, path, viewKey);
    }

    protected void setModel(Token model) {
        this.model = model;
    }

    @Override
    protected Token getModel() {
        return this.model;
    }
}
