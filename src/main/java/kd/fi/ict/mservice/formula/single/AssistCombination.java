package kd.fi.ict.mservice.formula.single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ict.mservice.formula.common.combination.IBiz;

/**
 * 将类似这种格式的数据 Map<String, Set<Object>> 的数据打散成
 *
 *AA02 : [0]
 *AA06 : [0]
 *AA08 : [0]
 *AA09 : [1, 0]
 *AA10 : [0]
 *AA11 : [0]
 * 10020
 * <p>
 */
public class AssistCombination {

    /**
     * 将 map 打散成所有可能组合的笛卡尔积
     * @param map
     */
    public static void parts(Map<String,Set<Object>> map, IBiz iBiz){
        //储存 keys
        List<String> keys = new ArrayList<>(10);
        //储存 values
        List<List<Object>> values = new ArrayList<>(10);
        // Keys whose set is null or empty are dropped, so they appear in no combination.
        for (Map.Entry<String,Set<Object>> entry : map.entrySet()){
            String key = entry.getKey();
            Set<Object> valueSet = entry.getValue();
            if(null == valueSet || valueSet.size() == 0){
                continue;
            }
            keys.add(key);
            values.add(new ArrayList<>(valueSet));
        }
        // If every set is empty, iBiz.deal is never called. For example, {A:[1,2], B:[x]} gives
        // {A=1,B=x} and {A=2,B=x}, in set iteration order.
        parts(0, keys, values, null,iBiz);
    }


    /**
     * 这里不是很好理解，仔细分析 递归过程
     * @param i 递归的指针
     * @param keys key 的集合
     * @param values value 的集合
     * @param ret ret 临时的 value 数组
     */
    private static void parts(int i, List<String> keys, List<List<Object>> values, Map<String,Object> ret, IBiz iBiz){

        int valSize = values.size();
        if(i >= valSize){
            return;
        }

        if(ret == null){
            ret = new HashMap<>();
        }
        //开始核心的递归
        List<Object> objects = values.get(i);
        int nextIndex = i + 1;
        for (Object object : objects) {
            // A fresh copy per value keeps sibling branches from sharing one map.
            Map<String, Object> subret = new HashMap<>();
            subret.putAll(ret);
            // A null value leaves its key out of this combination but still counts as one
            // combination.
            if(null != object){
                subret.put(keys.get(i), object);
            }
            //每次递归到最内层的时候，将合并好的参数 subret 交给 iBiz 处理
            if (i >= valSize - 1) {
                iBiz.deal(subret);
            }
            //递归自身
            parts(nextIndex, keys, values, subret, iBiz);
        }
    }
}
