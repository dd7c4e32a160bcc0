/*
 * Fragment that hands its view lifecycle to a FragmentDelegate. onCreateView asks the delegate to
 * build the view from the container's context and the fragment arguments, onViewCreated binds the
 * created view, and onDestroyView releases it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.delegates.FragmentDelegate;

public class ViewDelegateFragment extends Fragment {
    /**
     * Created once per fragment instance, so the same delegate serves each view the fragment
     * recreates.
     */
    private FragmentDelegate delegate = new FragmentDelegate();

    @Override
    public void onDestroyView() {
        // The delegate is released before the superclass runs its own onDestroyView handling.
        delegate.release();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        delegate.bindView(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return delegate.createView(container.getContext(), inflater, container, savedInstanceState,
                this.getArguments());
    }
}
