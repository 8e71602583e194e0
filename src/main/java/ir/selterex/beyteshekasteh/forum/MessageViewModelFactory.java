/*
 * Builds MessageViewModel instances around one shared ForumRepository for ViewModelProvider.
 */
package ir.selterex.beyteshekasteh.forum;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

public class MessageViewModelFactory implements ViewModelProvider.Factory {
    private final ForumRepository repository;
    public MessageViewModelFactory(ForumRepository repository) {
        this.repository = repository;
    }
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // True for MessageViewModel or any supertype of it; any other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(MessageViewModel.class)) {
            return Objects.requireNonNull(modelClass.cast(new MessageViewModel(repository)));
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
