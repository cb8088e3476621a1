/*
 * Subscriber info built from a fixed array of method descriptions, with no superclass info. Each
 * getSubscriberMethods call builds a new SubscriberMethod array by reflection, one entry per
 * description in the same order. An empty array gives an empty result, and a missing method throws
 * EventBusException.
 */
package eventbus;

import org.greenrobot.eventbus.SubscriberMethod;

public class IndexedSubscriberInfo extends AbstractSubscriberInfo {
    private final SubscriberMethodInfo[] methodInfos;

    public IndexedSubscriberInfo(Class subscriberClass, boolean checkSuperclass, SubscriberMethodInfo[] methodInfos) {
        super(subscriberClass, null, checkSuperclass);
        this.methodInfos = methodInfos;
    }

    @Override // eventbus.SubscriberInfo
    public synchronized SubscriberMethod[] getSubscriberMethods() {
        int length = this.methodInfos.length;
        SubscriberMethod[] methods = new SubscriberMethod[length];
        for (int i = 0; i < length; i++) {
            SubscriberMethodInfo info = this.methodInfos[i];
            methods[i] = createSubscriberMethod(info.name, info.eventType, info.threadMode, info.priority, info.sticky);
        }
        return methods;
    }
}
