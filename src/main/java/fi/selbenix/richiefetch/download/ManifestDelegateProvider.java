/*
 * Adapts a Delegate to the ManifestProvider interface by passing cancel and start, with its
 * completion, straight through.
 */
package fi.selbenix.richiefetch.download;

public class ManifestDelegateProvider implements ManifestProvider
{
    public final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate)
    {
        super();

        mDelegate = delegate;
    }

    public interface Delegate {
        void cancel();
        void start(Completion completion);
    }

    @Override
    public void cancel()
    {
        mDelegate.cancel();
    }

    @Override
    public void start(Completion completion)
    {
        mDelegate.start(completion);
    }
}
