/*
 * Emits a replacement public URLClassLoader.getResource(String). Its body invokes
 * GetResourceEvent.before(), then calls the method named by genInnerMethodName with the same
 * argument. It invokes after() on both normal return and any throwable, before returning or
 * rethrowing. The method name and descriptor are exposed to the superclass through the two
 * getters, and insertMethod writes the new method into the class visitor cv.
 */
package zalvovio.com.alibaba.cpc.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class URLClassLoaderAdapter extends ClassAdapter {

  public static final String CLASS_NAME = "java/net/URLClassLoader";

  private static final String TARGET_METHOD = "getResource";

  private static final String TARGET_METHOD_DESC = "(Ljava/lang/String;)Ljava/net/URL;";

  private static final String EVENT_CLASS = "zalvovio/com/alibaba/cpc/events/GetResourceEvent";

  public URLClassLoaderAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  @Override
  protected String getMethodName() {
    return TARGET_METHOD;
  }

  @Override
  protected String getMethodDesc() {
    return TARGET_METHOD_DESC;
  }

  @Override
  public void insertMethod() {
    MethodVisitor methodVisitor =
        cv.visitMethod(Opcodes.ACC_PUBLIC, TARGET_METHOD, TARGET_METHOD_DESC, null, null);
    genMethodBody(methodVisitor);
  }

  // Generates a wrapper that calls the renamed original method between before()/after() events.
  private void genMethodBody(MethodVisitor methodVisitor) {
    methodVisitor.visitCode();
    Label l1 = new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    // A null exception type catches every throwable. The range covers only the inner call and its
    // store, so a throw from before() skips after().
    methodVisitor.visitTryCatchBlock(l1, l2, l3, null);
    Label l4 = new Label();

    methodVisitor.visitLabel(l4);
    methodVisitor.visitLineNumber(15, l4);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        EVENT_CLASS,
        "before",
        "()V",
        false);
    methodVisitor.visitLabel(l1);
    methodVisitor.visitLineNumber(17, l1);
    // Pushes this and name for the virtual call on the inner method; these are the two stack slots
    // counted in visitMaxs.
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CLASS_NAME,
        genInnerMethodName(), TARGET_METHOD_DESC,
        false);
    // Slot 2 holds the result so after() can run before it is returned.
    methodVisitor.visitVarInsn(Opcodes.ASTORE, 2);
    methodVisitor.visitLabel(l2);
    methodVisitor.visitLineNumber(19, l2);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        EVENT_CLASS,
        "after",
        "()V",
        false);

    Label l5 = new Label();
    methodVisitor.visitLabel(l5);
    methodVisitor.visitLineNumber(17, l5);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
    methodVisitor.visitInsn(Opcodes.ARETURN);

    // Exception handler: fire after() and rethrow
    methodVisitor.visitLabel(l3);
    methodVisitor.visitLineNumber(19, l3);
    // The handler frame keeps the locals unchanged and has the caught Throwable as its one stack
    // entry, which the verifier needs at this jump target.
    methodVisitor.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
    methodVisitor.visitVarInsn(Opcodes.ASTORE, 3);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        EVENT_CLASS,
        "after",
        "()V",
        false);
    Label l6 = new Label();
    methodVisitor.visitLabel(l6);
    methodVisitor.visitLineNumber(20, l6);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
    methodVisitor.visitInsn(Opcodes.ATHROW);

    Label methodEnd = new Label();
    methodVisitor.visitLabel(methodEnd);

    methodVisitor.visitLocalVariable("this", "Ljava/net/URLClassLoader;", null, l4, methodEnd, 0);
    methodVisitor.visitLocalVariable("name", "Ljava/lang/String;", null, l4, methodEnd, 1);
    // Max stack is 2, for this and name. Max locals is 4: this, name, the result in slot 2 and the
    // throwable in slot 3.
    methodVisitor.visitMaxs(2, 4);
    methodVisitor.visitEnd();
  }
}
