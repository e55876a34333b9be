package com.sydabex.anywhere;

import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The orders that ANWController hands to its listeners, as a screen receives them: "name(arg, arg...)". */
public class Orders {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final ANWOrdersListener listener = (ANWOrdersListener) Proxy.newProxyInstance(Orders.class.getClassLoader(),
            new Class<?>[]{ANWOrdersListener.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "Orders";
                    default:
                        StringBuilder sb = new StringBuilder(method.getName()).append('(');
                        for (int i = 0; args != null && i < args.length; i++) {
                            sb.append(i == 0 ? "" : ", ").append(args[i]);
                        }
                        received.add(sb.append(')').toString());
                        return null;
                }
            });

    public Orders listen() {
        ANWController.getInstance().addOrdersListener(listener);
        return this;
    }

    public void stop() {
        ANWController.getInstance().removeOrdersListener(listener);
    }

    public boolean has(String order) {
        return received.contains(order);
    }
}
