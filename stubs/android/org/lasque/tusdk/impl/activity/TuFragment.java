// Stand-in for TuSDK: the component's last page, passed to the delegate.
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
