/**
 * High-score screen (screen 19, command 16): the five names and scores of each game mode.
 */
public class ScoreScreen extends GameScreen
{
  /**
   * True shows the tables of modes 1 and 2; false only the current game's table.
   */
  public boolean allTables;
  
  public ScoreScreen(byte mode, boolean allTables)
  {
    super(mode);
    this.allTables = allTables;
  }
  
  public void enter()
  {
    super.enter();
    if (this.allTables)
    {
      showTable(1, 4);
      showTable(2, 14);
    }
    else
    {
      showTable(((BejeweledScreen)GameBoard.context.renderer).currentGame._mode, 4);
    }
  }
  
  /**
   * Fills the labels from object first on with the five entries of gameMode's table, highest
   * first, as name and score pairs: first gets the top name and first + 1 its score.
   */
  public final void showTable(int gameMode, int first)
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    for (int k = 0; k < 5; k++)
    {
      int slot = (gameMode - 1) * 5 + k;
      ((WrappedText)this.screenData.getObject(first + 2 * k)).setText(new ByteString(scene.playerNames[slot]));
      ((WrappedText)this.screenData.getObject(first + 2 * k + 1)).setText(new ByteString(scene.highScores[slot]));
    }
  }
}
