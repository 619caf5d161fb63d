package nl.jalnedex.solvorio.commands;

import android.view.View;

public final class CommandBinder {
    private CommandBinder() {
    }

    /**
     * A click on the view executes the command, with the view as its context.
     */
    public static void bind(View view, final Command command) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                command.execute(v);
            }
        });
    }
}
