// Stand-in of the platform (see README): a conversion rule between two entities, with its plug-ins.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String id;
    private final String source;
    private final String target;
    private final boolean enabled;
    private final boolean defRule;
    private final String[] pluginClasses;

    public ConvertRuleElement(String id, String source, String target, boolean enabled, boolean defRule,
            String[] pluginClasses) {
        this.id = id;
        this.source = source;
        this.target = target;
        this.enabled = enabled;
        this.defRule = defRule;
        this.pluginClasses = pluginClasses;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }

    public String[] getPluginClasses() {
        return pluginClasses;
    }
}
