/*
 * Holds the payload of one dispatch and a stop flag that ULEventDispatcher checks after each
 * listener returns.
 */
package cn.norrovia.events;

public class ULEvent {

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }

    public Object data;
    boolean stopped;

    ULEvent(Object data) {
        this.data = data;
    }

    // 之后的监听者不再收到本次派发
    public void stopImmediatePropagation() {
        stopped = true;
    }
}
