/*
 * Immutable holder for three device identifiers given at construction, with the platform fixed to
 * "Android"; only the three identifiers have getters.
 */
package games.h365.sdk.dataanalyst.Singular;

public class SingularCustomConfig {

    private String platform;
    private String andi;
    private String aifa;
    private String asid;

    public SingularCustomConfig(String andi, String aifa, String asid) {
        platform = "Android";
        this.andi = andi;
        this.aifa = aifa;
        this.asid = asid;
    }

    public String getANDI(){
        return andi;
    }

    public String getAIFA(){
        return aifa;
    }

    public String getASID(){
        return asid;
    }



}
