/**
 * Holds one boolean flag, enabled, with no behaviour of its own.
 */
public final class Setting
{

    public boolean enabled;
   
    
}
