package spry.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes model objects from their stored text through a function installed for their class, one
 * factory a class.
 */
public class ModelClassFactory<T> {
    private static Map<Class<?>, ModelClassFactory<?>> factories = new ConcurrentHashMap<>();
    private Function<String, T> createFunc;

    @SuppressWarnings("unchecked")
    public static <T> ModelClassFactory<T> getFactory(Class<T> type) {
        // One shared factory a class, made on first request; the cast holds because the key is the
        // class itself.
        return (ModelClassFactory<T>) factories.computeIfAbsent(type, t -> new ModelClassFactory<T>());
    }

    public void setCreateFunc(Function<String, T> createFunc) {
        this.createFunc = createFunc;
    }

    public T create(String value) {
        // Throws NullPointerException until setCreateFunc has been called for this class.
        return createFunc.apply(value);
    }
}
