# Lint rules shared by the cuts of this run.
set_lint_rule -all on
set_lint_rule -rule W_UNUSED_PORT off
