// Stand-in of the platform (see README): the conversion rules between two entities, in order.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import standin.Platform;

public class ConvertMetaServiceHelper {

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : Platform.rules()) {
            if (rule.getSource().equals(sourceEntityNumber) && rule.getTarget().equals(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
