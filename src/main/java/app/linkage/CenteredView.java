package app.linkage;

/**
 * 当父节点为 Actor2 时，按自身尺寸把它居中放置在游戏区域的四分之一处
 * */
public abstract class CenteredView extends ScrollPanel2 {

    @Override
    public void initContent() {

    }

    @Override
    public void paint() {

    }

    @Override
    public void onEvent(Event2 event) {

    }

    @Override
    public double getWidth16() {
        return 20;
    }

    @Override
    public double getHeight17() {
        return 20;
    }

    @Override
    public void step() {
        if (getParentNode() instanceof Actor2){
            getParentNode().setPosX(Game.getLength() / 4 - getWidth16() / 2);
            getParentNode().setPosY(Game.getStride() / 4 - getHeight17() / 2);
        }
    }
}
