/*
 * Supplies the member functions of a function-type class: the declared functions are computed from
 * the containing class's function kind, giving one invoke descriptor for plain and suspend
 * function classes and an empty list for any other kind.
 */
package functions.descriptors;

import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassDescriptor;
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassKind;
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionInvokeDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope;

import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

public final class FunctionClassConstructors extends GivenFunctionsMemberScope {
    public FunctionClassConstructors(StorageManager storageManager, FunctionClassDescriptor containingClass) {
        super(storageManager, containingClass);
    }

    @Override
    public List<FunctionDescriptor> computeDeclaredFunctions() {
        List functions;
        // The containing class handed to the constructor is a FunctionClassDescriptor, which both
        // casts rely on; its type kind is mapped to a FunctionClassKind to pick the case.
        FunctionClassKind functionKind = FunctionClassKind.Companion.getFunctionClassKind(((FunctionClassDescriptor) getContainingClass()).getFunctionTypeKind());
        switch (functionKind) {
            case Function:
                // The boolean tells the factory whether invoke is suspending: false here, true in
                // the suspend case.
                functions = CollectionsKt.listOf(FunctionInvokeDescriptor.Factory.create((FunctionClassDescriptor) getContainingClass(), false));
                break;
            case SuspendFunction:
                functions = CollectionsKt.listOf(FunctionInvokeDescriptor.Factory.create((FunctionClassDescriptor) getContainingClass(), true));
                break;
            default:
                // Any other kind declares no functions.
                functions = CollectionsKt.emptyList();
                break;
        }
        return functions;
    }
}
