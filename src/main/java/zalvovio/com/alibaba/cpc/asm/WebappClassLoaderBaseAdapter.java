/*
 * Emits a replacement public getResources(String) on the WebappClassLoaderBase class named in
 * CLASS_NAME. It follows the same before, inner call and after shape as the getResource wrapper,
 * but around GetResourcesEvent. Unlike that wrapper, it also declares a generic signature and an
 * IOException throws clause.
 */
package zalvovio.com.alibaba.cpc.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds a public getResources to the WebappClassLoaderBase found under the zalvovio prefix. It calls
 * the renamed original between GetResourcesEvent.before() and after().
 */
public class WebappClassLoaderBaseAdapter extends ClassAdapter {

  /**
   * Internal-form name, with slashes. It is both the owner of the inner call and the type of the
   * this local.
   */
  public static final String CLASS_NAME = "zalvovio/org/apache/catalina/loader/WebappClassLoaderBase";

  private static final String TARGET_METHOD = "getResources";

  private static final String TARGET_METHOD_DESC = "(Ljava/lang/String;)Ljava/util/Enumeration;";

  private static final String EVENT_CLASS = "zalvovio/com/alibaba/cpc/events/GetResourcesEvent";

  public WebappClassLoaderBaseAdapter(int api, ClassVisitor cv) {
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
    // The fourth argument is the generic signature Enumeration<URL>, while the descriptor keeps
    // the erased Enumeration. The throws list declares IOException on the generated method.
    MethodVisitor methodVisitor =
        cv.visitMethod(
            Opcodes.ACC_PUBLIC,
            TARGET_METHOD,
            TARGET_METHOD_DESC,
            "(Ljava/lang/String;)Ljava/util/Enumeration<Ljava/net/URL;>;",
            new String[] {"java/io/IOException"});
    genMethodBody(methodVisitor);
  }

  // Generates a wrapper that calls the renamed original method between before()/after() events.
  private void genMethodBody(MethodVisitor methodVisitor) {
    methodVisitor.visitCode();
    Label l1 = new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    // The catch-all range spans l1 to l2, covering the inner getResources call and its store but
    // not the before() call.
    methodVisitor.visitTryCatchBlock(l1, l2, l3, null);
    Label l4 = new Label();

    methodVisitor.visitLabel(l4);
    methodVisitor.visitLineNumber(13, l4);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        EVENT_CLASS,
        "before",
        "()V",
        false);
    methodVisitor.visitLabel(l1);
    methodVisitor.visitLineNumber(15, l1);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CLASS_NAME,
        genInnerMethodName(), TARGET_METHOD_DESC,
        false);
    // The enumeration is kept in slot 2 while after() runs.
    methodVisitor.visitVarInsn(Opcodes.ASTORE, 2);
    methodVisitor.visitLabel(l2);
    methodVisitor.visitLineNumber(17, l2);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        EVENT_CLASS,
        "after",
        "()V",
        false);

    Label l5 = new Label();
    methodVisitor.visitLabel(l5);
    methodVisitor.visitLineNumber(15, l5);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
    methodVisitor.visitInsn(Opcodes.ARETURN);

    // Exception handler: fire after() and rethrow
    methodVisitor.visitLabel(l3);
    methodVisitor.visitLineNumber(17, l3);
    // Verifier frame at the handler: locals as before and one Throwable on the stack, which ASTORE
    // then moves into slot 3.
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
    methodVisitor.visitLineNumber(18, l6);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
    // Rethrows the same throwable once after() has run, so callers see the inner method's
    // exception unchanged.
    methodVisitor.visitInsn(Opcodes.ATHROW);

    Label methodEnd = new Label();
    methodVisitor.visitLabel(methodEnd);

    // Builds the descriptor "L" + CLASS_NAME + ";" so the type stays in step with the relocated
    // class name.
    methodVisitor.visitLocalVariable("this", String.format("L%s;", CLASS_NAME), null, l4, methodEnd, 0);
    methodVisitor.visitLocalVariable("name", "Ljava/lang/String;", null, l4, methodEnd, 1);
    // Same sizing as the getResource wrapper: two stack slots for this and name, and four locals
    // including the result and the throwable.
    methodVisitor.visitMaxs(2, 4);
    methodVisitor.visitEnd();
  }
}
