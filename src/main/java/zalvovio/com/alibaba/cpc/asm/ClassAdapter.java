package zalvovio.com.alibaba.cpc.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Rewrites one method of a class: the method named getMethodName() with getMethodDesc() is kept
 * under genInnerMethodName(), and at the end of the class insertMethod() adds, under the original
 * name, the wrapper that calls it between the event's before() and after().
 */
public abstract class ClassAdapter extends ClassVisitor {

    private static final String INNER_METHOD_SUFFIX = "$cpc$inner";

    /**
     * Whether the target method was found and renamed; the wrapper is added only then.
     */
    private boolean renamed;

    public ClassAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    protected abstract String getMethodName();

    protected abstract String getMethodDesc();

    /**
     * Adds the wrapper method to cv.
     */
    public abstract void insertMethod();

    protected String genInnerMethodName() {
        return getMethodName() + INNER_METHOD_SUFFIX;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        if (name.equals(getMethodName()) && descriptor.equals(getMethodDesc())) {
            renamed = true;
            return super.visitMethod(access, genInnerMethodName(), descriptor, signature, exceptions);
        }
        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        if (renamed) {
            insertMethod();
        }
        super.visitEnd();
    }
}
