package app.linkage;

import com.google.gson.annotations.SerializedName;

// Settings mapped by Gson
public class StartupSettings implements Defaults2 {
  @SerializedName("firstRun")
  private Boolean firstRun;
  @SerializedName("cache")
  private Boolean cache;

    // State information
  private static int state;
  static {
      if (stateCode() == 0) {
          setState(106);
    }
  }
	
    // Getters
  public Boolean getFirstRun() {  return firstRun;  }
  
  
  public static void setState(int obj) {  state = obj;  }
	


  public Boolean getCache() { return cache; }


	
    // Apply any missing default settings, so there is no null
  @Override
  public void applyDefaults() {
    if (firstRun == null) {
      firstRun = false;
    }
    if (cache == null) {
      cache = false;
    }
  }
    
    
  
  
  public static int getState() { return state; }




  
  // 53 while no state is set, 0 otherwise
  public static int stateCode() {
    int current = getState();
    if (current == 0) {
      return 53;
    }
    return 0;
  }

  
}
