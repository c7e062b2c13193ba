package app.linkage;

public class ResolutionException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public ResolutionException(Exception e){
    super(""+e.toString());
  }
  
  public ResolutionException(String msg) {
    super(msg);
  }
}
