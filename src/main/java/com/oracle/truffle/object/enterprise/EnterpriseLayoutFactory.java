package com.oracle.truffle.object.enterprise;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.object.CoreLayoutFactory;
import com.oracle.truffle.object.LayoutImpl;

/**
 * Layout factory that gives {@link DynamicObject} classes the {@link EnterpriseLayout}. Its
 * priority is above the core factory's, so it is chosen when this module is present.
 */
public final class EnterpriseLayoutFactory extends CoreLayoutFactory {

    @Override
    public int getPriority() {
        return 20;
    }

    @Override
    public LayoutImpl createLayout(Class<? extends DynamicObject> layoutClass, int layoutFlags) {
        return EnterpriseLayout.layoutOf(layoutClass, layoutFlags);
    }

    @Override
    protected void registerLayoutClass(Class<? extends DynamicObject> layoutClass) {
        EnterpriseLayout.registerLayoutClass(layoutClass);
    }

    @Override
    protected void resetNativeImageState() {
        EnterpriseLayout.resetNativeImageState();
    }
}
