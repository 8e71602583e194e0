/*
 * Builds a debug string such as Point[x=1, y=2] from a class's simple name, semicolon-separated
 * property names and their values in matching order.
 */
package ir.selterex.beyteshekasteh.data;

public final class FieldFormatter {
    public static String format(Object[] values, Class cls, String properties) {
        // An empty list gives Point[]; values needs at least one element per name.
        String[] props = properties.length() == 0 ? new String[0] : properties.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for(int i = 0; i<props.length; ++i) {
            sb.append(props[i]).append("=").append(values[i]);
            if( i != props.length - 1)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
