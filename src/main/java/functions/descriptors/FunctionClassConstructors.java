package functions.descriptors;

import descriptors.FunctionDescriptor;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsJVMKt;
import kotlin.collections.CollectionsKt__CollectionsKt;

import scopes.LazyClassMemberScope;

import storage.StorageManager;

public final class FunctionClassConstructors extends LazyClassMemberScope {
    public FunctionClassConstructors(StorageManager storageManager, FunctionClassDescriptor containingClass) {
        super(storageManager, containingClass);
    }

    /**
     * Only the Function and SuspendFunction kinds get a member. The factory's boolean argument is
     * true only for SuspendFunction.
     */
    @Override
    public List<FunctionDescriptor> computeFunctions() {
        List functions;
        FunctionKind functionKind = ((FunctionClassDescriptor) getContainingClass()).getFunctionKind();
        switch (functionKind) {
            case Function:
                functions = CollectionsKt__CollectionsJVMKt.listOf(FunctionDescriptorFactory.Companion.createFunctions((FunctionClassDescriptor) getContainingClass(), false));
                break;
            case SuspendFunction:
                functions = CollectionsKt__CollectionsJVMKt.listOf(FunctionDescriptorFactory.Companion.createFunctions((FunctionClassDescriptor) getContainingClass(), true));
                break;
            // Every other function kind gets no functions from this scope.
            default:
                functions = CollectionsKt__CollectionsKt.emptyList();
                break;
        }
        return functions;
    }
}
