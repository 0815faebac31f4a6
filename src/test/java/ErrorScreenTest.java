import org.junit.Test;

public class ErrorScreenTest
{
    @Test
    public void anExceptionInTheLoopIsShownAsWhiteTextOnBlack() throws Exception
    {
        MidiGameCanvas canvas = new MidiGameCanvas(Host.start())
        {
            public void update()
            {
                throw new IllegalStateException("update failed on purpose");
            }
        };
        Host.nameBox();
        Host.display().setCurrent(canvas);
        new Thread(canvas).start();

        // drawError: a black screen, the text in white from the top left
        Host.await("error text on black", () -> {
            boolean white = false;
            for (int x = 0; x < canvas.getWidth() && !white; x++)
                for (int y = 0; y < 12; y++) white |= 0xFFFFFF == Host.pixel(x, y);
            return white && 0 == Host.pixel(canvas.getWidth() - 1, canvas.getHeight() - 1);
        });
    }
}
