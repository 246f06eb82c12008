package org.egret.launcher.king4399;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's settings, which the game reads and writes by field name.
 */
public class GameCfg {
    /**
     * Being static, this instance cannot be reached through the name-based access below.
     */
    public static GameCfg ins = new GameCfg();

    public String lastServerId = "";
    public boolean soundOn = true;
    public int frameRate = 60;

    private static Field field(String fieldName) throws NoSuchFieldException {
        Field field = GameCfg.class.getField(fieldName);
        // Static fields such as ins are refused, so only instance settings are reachable by name.
        if (Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(fieldName);
        }
        return field;
    }

    /** Sets the field, the value cast to its type; false when there is no such field or the value does not fit. */
    public boolean setFieldValue(String fieldName, Object value) {
        try {
            Field field = field(fieldName);
            // fastjson converts the value: "30" set on frameRate becomes 30, and a value it cannot
            // convert gives false.
            field.set(this, TypeUtils.cast(value, field.getType(), ParserConfig.getGlobalInstance()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The field's value, or null when there is no such field. */
    public Object getFieldValue(String fieldName) {
        try {
            return field(fieldName).get(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Map<String, Object> getFieldValueMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // getFields lists public fields only, so a private field never appears in the map.
        for (Field field : GameCfg.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Booleans and ints come back boxed.
                map.put(field.getName(), getFieldValue(field.getName()));
            }
        }
        return map;
    }
}
