package app.linkage;

public class BytecodeException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code BytecodeException} with the specified opcode.
   *
   * @param opcode
   *            the opcode
   */
  public BytecodeException(int opcode) {
    super("bytecode " + opcode);
  }

  /**
   * Constructs a {@code BytecodeException} with the specified cause and detail
   * message.
   *
   * @param msg
   *            the detail message
   * @param throwable
   *            the cause
   */
  public BytecodeException(String msg, Throwable throwable) {
    super(msg, throwable);
  }

  /**
   * Constructs a {@code BytecodeException} with the specified detail message.
   *
   * @param msg
   *            the detail message
   */
  public BytecodeException(String msg) {
    super(msg);
  }

  /**
   * Constructs a {@code BytecodeException} with the specified cause.
   *
   * @param access
   *            the access described in the message
   *
   * @param throwable
   *            the cause
   */
  public BytecodeException(Access access, Throwable throwable) {
    super(access.toString() + "" + access.getContext().describe() + ": " + throwable.getMessage(), throwable);
  }
}
