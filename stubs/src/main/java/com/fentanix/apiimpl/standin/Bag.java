/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of one object. Values are String, Integer, Boolean, Double, Date, Id, byte[], a dependent object
 * or principal, a RepositoryIdentity (a reference to an independent object: putting an object of a domain stores
 * its reference, getting it back gives the object), or a list proxy; a null value is a property without a value.
 */
public final class Bag implements Properties {
    private static final Map<String, Class<?>> LISTS = new HashMap<String, Class<?>>();

    static {
        for (Class<?> c : new Class<?>[] {StringList.class, Integer32List.class, BooleanList.class, Float64List.class, DateTimeList.class,
            IdList.class, BinaryList.class, DependentObjectList.class}) {
            LISTS.put(c.getSimpleName(), c);
        }
    }

    final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /** Declared types of the properties read from a file (kept for properties without a value). */
    final Map<String, String> types = new HashMap<String, String>();
    private final Obj owner;

    Bag(Obj owner) {
        this.owner = owner;
    }

    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** The key a read of that property uses: Name, where the object has none, reads the class's name property. */
    private String readKey(String name) {
        String k = key(name);
        return k == null && name.equalsIgnoreCase("Name") ? key(owner.nameProperty()) : k;
    }

    public boolean isPropertyPresent(String name) {
        return readKey(name) != null;
    }

    public Property find(String name) {
        String k = readKey(name);
        return k == null ? null : property(k);
    }

    public Property get(String name) {
        return property(raw(name));
    }

    private String raw(String name) {
        String k = readKey(name);
        if (k == null) {
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, name + " of " + owner.className);
        }
        return k;
    }

    private Object value(String name) {
        return values.get(raw(name));
    }

    public Iterator iterator() {
        List<Property> out = new ArrayList<Property>();
        for (String k : values.keySet()) {
            out.add(property(k));
        }
        return out.iterator();
    }

    public String getStringValue(String name) {
        return (String) convert(value(name), String.class);
    }

    public Integer getInteger32Value(String name) {
        return (Integer) convert(value(name), Integer.class);
    }

    public Boolean getBooleanValue(String name) {
        return (Boolean) convert(value(name), Boolean.class);
    }

    public Date getDateTimeValue(String name) {
        return (Date) convert(value(name), Date.class);
    }

    public Id getIdValue(String name) {
        return (Id) convert(value(name), Id.class);
    }

    public byte[] getBinaryValue(String name) {
        return (byte[]) convert(value(name), byte[].class);
    }

    public Object getObjectValue(String name) {
        return resolve(value(name));
    }

    public StringList getStringListValue(String name) {
        return (StringList) convert(value(name), StringList.class);
    }

    public DependentObjectList getDependentObjectListValue(String name) {
        return (DependentObjectList) convert(value(name), DependentObjectList.class);
    }

    public void putValue(String name, Object value) {
        String k = key(name);
        values.put(k == null ? name : k, store(value));
    }

    public void putObjectValue(String name, Object value) {
        putValue(name, value);
    }

    public void removeFromCache(String name) {
        String k = key(name);
        values.remove(k);
        types.remove(k);
    }

    public void removeFromCache(String[] names) {
        for (String n : names) {
            removeFromCache(n);
        }
    }

    /** What a property keeps for a value: an object of a domain becomes a reference to it. */
    private static Object store(Object v) {
        if (v != null && Proxy.isProxyClass(v.getClass()) && Proxy.getInvocationHandler(v) instanceof Obj) {
            Obj h = Obj.of(v);
            if ((h.kind == Obj.STORED || h.kind == Obj.DETACHED) && h.id() != null) {
                return Obj.reference(h.className, h.id(), h.className.equals("ObjectStore") ? null : h.storeId);
            }
        }
        return v;
    }

    /** A reference as the object it names when that can be found, else as it is. */
    Object resolve(Object v) {
        if (v instanceof RepositoryIdentity && owner.file != null) {
            Object o = owner.file.resolve((RepositoryIdentity) v);
            return o == null ? v : o;
        }
        return v;
    }

    /** A value as the type a getter returns. */
    Object convert(Object v, Class<?> type) {
        v = resolve(v);
        if (v == null || v instanceof RepositoryIdentity && !type.isInstance(v)) {
            if (type == Id.class && v != null) {
                return new Id(((RepositoryIdentity) v).getObjectIdentity());
            }
            return defaultOf(type);
        }
        if (type.isInstance(v) || type.isPrimitive()) {
            return v;
        }
        if (Lists.is(v) && EngineCollection.class.isAssignableFrom(type)) {
            return Lists.of(type, Lists.items(v), 0);
        }
        if (type == Id.class) {
            return v instanceof EngineObject ? Obj.of(v).props.values.get("Id") : new Id(v.toString());
        }
        if (type == String.class) {
            return v.toString();
        }
        if (type.isEnum() && v instanceof String) {
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equalsIgnoreCase((String) v)) {
                    return c;
                }
            }
        }
        if (v instanceof Number && (type == Integer.class || type == Double.class)) {
            return type == Integer.class ? (Object) ((Number) v).intValue() : (Object) ((Number) v).doubleValue();
        }
        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "A " + v.getClass().getSimpleName() + " is not a " + type.getSimpleName());
    }

    static Object defaultOf(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == double.class) {
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0.0;
        }
        return null;
    }

    // ---- types and text forms (see DomainFile) ----

    /** The file type of a value (declared: the type read from the file); null for values that are not kept. */
    static String typeOf(Object v, String declared) {
        if (v == null) {
            return declared == null ? "String" : declared;
        }
        if (v instanceof String || v instanceof Enum || v instanceof Integer || v instanceof Boolean || v instanceof Date || v instanceof Id) {
            return v instanceof String || v instanceof Enum ? "String" : v instanceof Integer ? "Integer32" : v instanceof Boolean ? "Boolean" : v instanceof Date ? "DateTime" : "Id";
        }
        if (v instanceof Double || v instanceof byte[]) {
            return v instanceof Double ? "Float64" : "Binary";
        }
        if (v instanceof RepositoryIdentity || v instanceof EngineObject) {
            return "Object";
        }
        if (Lists.is(v) && !(v instanceof IndependentObjectSet)) {
            String name = Lists.type(v).getSimpleName();
            return LISTS.containsKey(name) ? name : "DependentObjectList";
        }
        return null;
    }

    static Class<?> listType(String type) {
        return LISTS.get(type);
    }

    static int typeId(String single) {
        switch (single) {
            case "String":
                return TypeID.STRING_AS_INT;
            case "Integer32":
                return TypeID.LONG_AS_INT;
            case "Boolean":
                return TypeID.BOOLEAN_AS_INT;
            case "Float64":
                return TypeID.DOUBLE_AS_INT;
            case "DateTime":
                return TypeID.DATE_AS_INT;
            case "Id":
                return TypeID.GUID_AS_INT;
            case "Binary":
                return TypeID.BINARY_AS_INT;
            default:
                return TypeID.OBJECT_AS_INT;
        }
    }

    static String format(Object v) {
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v instanceof Date ? ((Date) v).toInstant().toString() : v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : String.valueOf(v);
    }

    static Object parse(String type, String text) {
        switch (type) {
            case "Integer32":
                return Integer.valueOf(text.trim());
            case "Boolean":
                return Boolean.valueOf(text.trim());
            case "Float64":
                return Double.valueOf(text.trim());
            case "DateTime":
                return Date.from(Instant.parse(text.trim()));
            case "Id":
                return new Id(text.trim());
            case "Binary":
                return Base64.getMimeDecoder().decode(text.trim());
            default:
                return text;
        }
    }

    // ---- Property objects ----

    private Property property(String name) {
        String type = typeOf(values.get(name), types.get(name));
        List<Class<?>> ifaces = new ArrayList<Class<?>>();
        ifaces.add(PropertyImpl.class);
        if (type != null) {
            try {
                ifaces.add(Class.forName("com.fentanix.api.property.Property" + (type.equals("Object") ? "EngineObject" : type), false, Bag.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                // no typed interface for this type
            }
        }
        return (Property) Proxy.newProxyInstance(Bag.class.getClassLoader(), ifaces.toArray(new Class<?>[0]), new Prop(name));
    }

    private final class Prop implements InvocationHandler {
        private final String name;

        Prop(String name) {
            this.name = name;
        }

        public Object invoke(Object self, Method m, Object[] a) {
            Object v = values.get(name);
            switch (m.getName()) {
                case "equals":
                    return self == a[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return name + "=" + v;
                case "getPropertyName":
                    return name;
                case "getState":
                    return v == null ? PropertyState.NO_VALUE : PropertyState.VALUE;
                case "getObjectValue":
                    return resolve(v);
                case "setObjectValue":
                    putValue(name, a[0]);
                    return null;
                case "getObjectReference":
                    Object r = resolve(v);
                    // Only independent objects have a reference; dependent objects and principals (SID ids) have none.
                    return v instanceof RepositoryIdentity ? v : r instanceof EngineObject && Obj.of(r).id() != null && Obj.of(r).kind != Obj.EMBEDDED
                        ? Obj.reference(Obj.of(r).className, Obj.of(r).id(), Obj.of(r).storeId) : null;
                default:
                    return convert(v, m.getReturnType());
            }
        }
    }
}
